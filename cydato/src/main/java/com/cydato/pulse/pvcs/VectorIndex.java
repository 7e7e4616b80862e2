package com.cydato.pulse.pvcs;

import java.util.List;
import java.util.Optional;

/**
 * 向量索引抽象接口：支持 k-NN 查询，可替换的索引实现。
 *
 * <p><b>实现：</b></p>
 * <ul>
 *   <li>{@link BruteForceVectorIndex}（暴力扫描）</li>
 *   <li>{@link HnswVectorIndex}（HNSW 索引）</li>
 *   <li>{@link AdaptiveVectorIndex}（按规模在两者之间切换）</li>
 * </ul>
 *
 * @param <T> 向量关联的载荷类型
 * @see BruteForceVectorIndex
 */
public interface VectorIndex<T> {

  /**
   * 暴力扫描阈值：预期条目数超过此值时使用 HNSW。
   */
  int BRUTE_FORCE_MAX = 1000;

  /**
   * 添加向量到索引。
   *
   * @param id 向量唯一标识
   * @param vector 向量值
   * @param payload 关联载荷
   */
  void add(String id, float[] vector, T payload);

  /**
   * 从索引中删除向量。
   *
   * @param id 向量唯一标识
   * @return 是否删除成功
   */
  boolean remove(String id);

  /**
   * k-NN 查询：返回最相近的至多 {@code k} 个结果。
   *
   * @param query 查询向量
   * @param k 返回数量上限
   * @return 结果列表
   */
  List<BruteForceVectorIndex.SearchResult<T>> knn(float[] query, int k);

  /**
   * 单向量最近邻查询。
   *
   * @param query 查询向量
   * @return 最近邻结果，无结果时返回 {@link Optional#empty()}
   */
  Optional<BruteForceVectorIndex.SearchResult<T>> nearest(float[] query);

  /**
   * 返回索引中的向量数量。
   *
   * @return 条目数
   */
  int size();

  /**
   * 返回索引的向量维度。
   *
   * @return 维度数
   */
  int dimensions();

  /**
   * 清空索引。
   */
  void clear();

  /**
   * 返回所有条目的列表。
   *
   * @return 条目列表
   */
  List<BruteForceVectorIndex.Entry<T>> entries();

  /**
   * 创建自适应向量索引，阈值为 {@link #BRUTE_FORCE_MAX}。
   *
   * @param dimensions 向量维度
   * @param <T> 载荷类型
   * @return 自适应向量索引
   */
  static <T> VectorIndex<T> adaptive(int dimensions) {
    // Passing BRUTE_FORCE_MAX means both factories use the same cut-off of 1000 entries.
    return new AdaptiveVectorIndex<>(dimensions, BRUTE_FORCE_MAX);
  }

  /**
   * 根据预期规模选择索引实现。
   *
   * <p>预期条目数超过 {@link #BRUTE_FORCE_MAX} 时直接创建 {@link HnswVectorIndex}，
   * 否则创建 {@link BruteForceVectorIndex}。
   *
   * @param dimensions 向量维度
   * @param expectedSize 预期向量数量
   * @param <T> 载荷类型
   * @return 向量索引
   */
  static <T> VectorIndex<T> forExpectedSize(int dimensions, int expectedSize) {
    // An expected size of exactly 1000 still gets brute force. The choice is fixed at creation and
    // never revisited as the index grows.
    return expectedSize > BRUTE_FORCE_MAX
        ? new HnswVectorIndex<>(dimensions)
        : new BruteForceVectorIndex<>(dimensions);
  }
}

package com.cydato.pulse.pvcs;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECPoint;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VRF 密钥对持久化管理 — 磁盘读写 + 指纹展示 + 密钥轮换。
 *
 * <p>密钥文件以明文十六进制保存 secretKey + publicKey + 创建时间（不加密）。</p>
 *
 * <p><b>文件格式</b>（三行，无加密；读取时第三行可缺省）：</p>
 * <pre>
 * {hex(secretKey)}
 * {hex(publicKey.x)}:{hex(publicKey.y)}
 * {createdAt ISO-8601}
 * </pre>
 *
 * <p><b>使用示例</b>：</p>
 * <pre>
 * VrfKeyStore store = VrfKeyStore.loadOrGenerate(Path.of("config/vrf-secret.txt"));
 * String fingerprint = store.getFingerprint();  // SHA-256 公钥指纹
 * VRF.Proof proof = VRF.prove(store.getKeyPair(), seed);
 * </pre>
 */
public final class VrfKeyStore {

  private static final Logger log = LoggerFactory.getLogger(VrfKeyStore.class);

  /**
   * Fields are volatile so that unsynchronised getters see values written by rotate and moveTo,
   * which run under the object lock.
   */
  private volatile VRF.KeyPair keyPair;
  private volatile Instant createdAt;
  /** 密钥文件所在路径。null 表示密钥仅存于内存（ephemeral）。 */
  private volatile Path filePath;

  private VrfKeyStore(VRF.KeyPair keyPair, Instant createdAt, Path filePath) {
    this.keyPair = keyPair;
    this.createdAt = createdAt != null ? createdAt : Instant.now();
    this.filePath = filePath;
  }

  /**
   * 加载或生成 VRF 密钥对。
   *
   * <p>如果文件存在且可解析 — 直接加载；文件存在但无法读取时不覆盖该文件，本次运行使用不保存的新密钥对；
   * 否则生成新密钥对并尝试保存。</p>
   *
   * @param filePath 密钥文件路径（null 表示不持久化）
   * @return 密钥存储
   */
  public static VrfKeyStore loadOrGenerate(Path filePath) {
    if (filePath != null && Files.exists(filePath)) {
      try {
        LoadedKey loaded = loadFromFile(filePath);
        // A null result means the file is malformed. Generation then follows and overwrites that
        // file with a new key.
        if (loaded != null) {
          log.info("VRF key pair loaded from {}", filePath);
          return new VrfKeyStore(loaded.keyPair, loaded.createdAt, filePath);
        }
      } catch (Exception e) {
        // The unreadable file is left as it is, so a later start can still load the key.
        log.error("Failed to read VRF key file {}, using an unsaved key pair for this run: {}",
            filePath, e.getMessage());
        return new VrfKeyStore(VRF.KeyPair.generate(), Instant.now(), null);
      }
    }
    // 生成新密钥对
    VRF.KeyPair generated = VRF.KeyPair.generate();
    Instant now = Instant.now();
    if (filePath != null) {
      try {
        saveToFile(filePath, generated, now);
        log.info("VRF key pair generated and saved to {}", filePath);
      } catch (IOException e) {
        // A save failure is only logged. The returned store still holds filePath even though
        // nothing was written there.
        log.warn("Failed to save VRF key file: {}", e.getMessage());
      }
    } else {
      log.info("VRF key pair generated (ephemeral, no file path)");
    }
    return new VrfKeyStore(generated, now, filePath);
  }

  /**
   * 创建一次性的内存密钥存储（不存/不读 磁盘）。
   */
  public static VrfKeyStore ephemeral() {
    return new VrfKeyStore(VRF.KeyPair.generate(), Instant.now(), null);
  }

  /**
   * 轮换密钥对 — 生成新密钥并覆写原文件。
   *
   * <p>磁盘写入失败时抛出异常，且不切换到新密钥。</p>
   *
   * @return 新生成的密钥对
   */
  @SuppressWarnings({"java:S2139", "java:S112"})
  public synchronized VRF.KeyPair rotate() {
    VRF.KeyPair fresh = VRF.KeyPair.generate();
    Instant now = Instant.now();

    // Writing happens before the swap, so a failed save throws and leaves the old key and
    // createdAt in use. Ephemeral stores rotate in memory only.
    if (filePath != null) {
      try {
        saveToFile(filePath, fresh, now);
        log.info("VRF key pair rotated, saved to {}", filePath);
      } catch (IOException e) {
        log.warn("Failed to persist rotated VRF key file: {}", e.getMessage());
        throw new RuntimeException("Failed to save rotated VRF key: " + e.getMessage(), e);
      }
    }

    this.keyPair = fresh;
    this.createdAt = now;
    return fresh;
  }

  /**
   * 将当前 VRF 密钥文件迁移到新路径。
   *
   * <p>流程：</p>
   * <ol>
   *   <li>新路径不得已存在</li>
   *   <li>将当前内存 KeyPair 写入新路径并回读校验</li>
   *   <li>切换到新路径并删除旧文件</li>
   * </ol>
   *
   * @param newPath 新密钥文件路径
   * @return 规范化后的新文件路径
   * @throws IllegalArgumentException 如果 newPath 为 null
   * @throws IllegalStateException 如果存储是 ephemeral 或新路径已存在
   * @throws RuntimeException 写入或校验失败
   */
  public synchronized Path moveTo(Path newPath) {
    if (newPath == null) {
      throw new IllegalArgumentException("newPath is required");
    }
    Path normalised = newPath.toAbsolutePath().normalize();
    Path current = this.filePath;
    if (current == null) {
      throw new IllegalStateException(
          "Cannot move an ephemeral key — the store has no file path. "
              + "Re-initialise with a target path instead.");
    }
    // Normalised absolute forms are compared so that relative and absolute spellings of the same
    // file are a no-op.
    if (current.toAbsolutePath().normalize().equals(normalised)) {
      return normalised; // noop
    }
    try {
      if (normalised.getParent() != null) {
        Files.createDirectories(normalised.getParent());
      }
      // An existing target is never overwritten. This IllegalStateException passes through the
      // catch below without being wrapped.
      if (Files.exists(normalised)) {
        throw new IllegalStateException(
            "Refusing to overwrite existing file at " + normalised
                + " — delete it first if you meant to replace it.");
      }
      // Persist to the new path.
      saveToFile(normalised, this.keyPair, this.createdAt);
      // Round-trip sanity check — verify we can decode what we just wrote
      // before we throw away the old file. If our own writer has a bug,
      // refusing to delete is safer than deleting both copies.
      try {
        LoadedKey loaded = loadFromFile(normalised);
        // The round trip compares only the secret key, not the public key or the timestamp.
        if (loaded == null || !loaded.keyPair.secretKey().equals(this.keyPair.secretKey())) {
          throw new IOException(
              "Round-trip verification of the moved key failed — the written file didn't "
                  + "match the source.");
        }
      } catch (IOException verifyErr) {
        // Clean up the half-written new file so we don't leave bad state behind.
        try {
          Files.deleteIfExists(normalised);
        } catch (IOException ignored) {
          /* best effort */
        }
        throw verifyErr;
      }
      // Switch the store over to the new path, then drop the old file.
      this.filePath = normalised;
      try {
        Files.deleteIfExists(current);
      } catch (IOException e) {
        // Old file couldn't be deleted — we're still usable off the new one,
        // but log it so ops can clean up manually.
        log.warn(
            "Moved VRF key to {} but failed to delete old file at {}: {}",
            normalised, current, e.getMessage());
      }
      log.info("VRF key file moved from {} to {}", current, normalised);
      return normalised;
    } catch (IllegalStateException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException("Failed to move VRF key: " + e.getMessage(), e);
    }
  }

  /**
   * 获取当前密钥对。
   * @return 密钥对
   */
  public VRF.KeyPair getKeyPair() {
    return keyPair;
  }

  /**
   * 获取公钥（参与者身份标识）。
   * @return 公钥点
   */
  public ECPoint getPublicKey() {
    return keyPair.publicKey();
  }

  /**
   * 密钥文件路径。
   * @return 路径，若 ephemeral 则为 null
   */
  public Path getFilePath() {
    return filePath;
  }

  /**
   * 公钥指纹 — SHA-256 指纹用于展示+身份确认。
   * @return 十六进制 SHA-256 指纹字符串：带 ':' 分隔
   */
  public String getFingerprint() {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      // 摘要输入：x 与 y 的 BigInteger 字节表示依次拼接
      byte[] x = keyPair.publicKey().getAffineX().toByteArray();
      byte[] y = keyPair.publicKey().getAffineY().toByteArray();
      md.update(x);
      md.update(y);
      byte[] digest = md.digest();
      StringBuilder sb = new StringBuilder(digest.length * 3);
      for (int i = 0; i < digest.length; i++) {
        if (i > 0) sb.append(':');
        sb.append(String.format("%02x", digest[i]));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // JVM 必有 SHA-256
      throw new IllegalStateException("SHA-256 unavailable in JVM — this should never happen", e);
    }
  }

  /**
   * 密钥创建时间。
   * @return 创建时间
   */
  public Instant getCreatedAt() {
    return createdAt;
  }

  // ── 内部文件 I/O ─────────────────────────────────────────────────────────────────

  private record LoadedKey(VRF.KeyPair keyPair, Instant createdAt) {}

  /** 从文件加载密钥对 — 格式非法时返回 null。 */
  private static LoadedKey loadFromFile(Path path) throws IOException {
    List<String> lines = Files.readAllLines(path);
    // Too few or blank lines return null instead of throwing, which lets the caller regenerate.
    if (lines.size() < 2) return null;

    String skHex = lines.get(0).trim();
    String pkHex = lines.get(1).trim();
    if (skHex.isEmpty() || pkHex.isEmpty()) return null;

    // The public key line needs exactly one colon between x and y.
    String[] xy = pkHex.split(":");
    if (xy.length != 2) return null;

    try {
      BigInteger sk = new BigInteger(skHex, 16);
      BigInteger xCoord = new BigInteger(xy[0], 16);
      BigInteger yCoord = new BigInteger(xy[1], 16);
      ECPoint pk = new ECPoint(xCoord, yCoord);
      VRF.KeyPair kp = new VRF.KeyPair(sk, pk);

      // 第 3 行可选：创建时间（两行格式没有这个字段）。
      Instant createdAt = null;
      if (lines.size() >= 3) {
        String tsLine = lines.get(2).trim();
        if (!tsLine.isEmpty()) {
          try {
            createdAt = Instant.parse(tsLine);
          } catch (Exception ignored) {
            // 格式非法不致命 — fall through and use mtime
          }
        }
      }
      // A missing or unparseable timestamp falls back to the file's modification time, and then to
      // now.
      if (createdAt == null) {
        try {
          createdAt = Files.getLastModifiedTime(path).toInstant();
        } catch (IOException e) {
          createdAt = Instant.now();
        }
      }
      return new LoadedKey(kp, createdAt);
    } catch (NumberFormatException e) {
      // Only bad hex maps to null here. An IOException from readAllLines propagates to the caller.
      log.warn("Invalid hex in VRF key file, regenerating: {}", e.getMessage());
      return null;
    }
  }

  /** 保存密钥对到文件（三行格式）。 */
  private static void saveToFile(Path path, VRF.KeyPair kp, Instant createdAt) throws IOException {
    if (path.getParent() != null) {
      Files.createDirectories(path.getParent());
    }

    // toString(16) writes lowercase hex without leading zeros. The loader parses with radix 16, so
    // digit count does not matter.
    String skHex = kp.secretKey().toString(16);
    String pkHex = kp.publicKey().getAffineX().toString(16) + ":"
        + kp.publicKey().getAffineY().toString(16);
    // 三行格式：sk 十六进制 / 公钥 十六进制 / 创建时间 ISO-8601。
    // loadFromFile 也接受缺少第三行的两行格式。
    if (path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
      Set<PosixFilePermission> ownerOnly = PosixFilePermissions.fromString("rw-------");
      try {
        Files.createFile(path, PosixFilePermissions.asFileAttribute(ownerOnly));
      } catch (FileAlreadyExistsException ignored) {
        // existing file: permissions are tightened below
      }
      Files.setPosixFilePermissions(path, ownerOnly);
    }
    Files.writeString(path, skHex + "\n" + pkHex + "\n" + createdAt.toString() + "\n");
  }
}

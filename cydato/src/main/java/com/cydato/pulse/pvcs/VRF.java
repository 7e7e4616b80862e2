package com.cydato.pulse.pvcs;

import com.cydato.pulse.exception.PvscConsensusException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;

/**
 * Simplified VRF Proof — elliptic curve P-256 (secp256r1)。
 *
 * <p><b>算法</b>（Verifiable Random Function via ECC）：</p>
 * <ol>
 *   <li>Proof: hash_to_curve(msg) → H, γ = sk·H, ZK proof (c, s)</li>
 *   <li>Verify: recompute H from msg, check ZK proof (pk, γ, U, V, s)</li>
 *   <li>β = SHA-256(0x04 ‖ γ.x ‖ γ.y) — deterministic, verifiable from γ</li>
 * </ol>
 *
 * <p><b>使用方式</b>：</p>
 * <pre>
 *   KeyPair kp = VRF.KeyPair.generate()  // or .loadOrGenerate(path)
 *   String seed = VRF.computeSeed(kp, msg)
 *   Proof p = VRF.prove(kp, msgBytes)
 *   boolean ok = VRF.verify(pk, msgBytes, p)
 * </pre>
 */
public final class VRF {

  /**
   * The curve name is used both for parameter lookup and for key generation, so keys and
   * arithmetic always refer to the same curve.
   */
  private static final String CURVE = "secp256r1"; // NIST P-256

  private static final ECParameterSpec EC_PARAMS;
  private static final ECPoint G;       // 生成点
  private static final BigInteger N;    // 曲线阶

  static {
    try {
      // Curve constants come from the JCA provider. If it cannot supply secp256r1, the class fails
      // to load and every use throws.
      AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
      params.init(new ECGenParameterSpec(CURVE));
      EC_PARAMS = params.getParameterSpec(ECParameterSpec.class);
      G = EC_PARAMS.getGenerator();
      N = EC_PARAMS.getOrder();
    } catch (Exception e) {
      throw new ExceptionInInitializerError("P-256 curve init failed: " + e.getMessage());
    }
  }

  // ── 密钥对 ─────────────────────────────────────────────────────────────────

  /**
   * VRF 密钥对 — secp256r1 (NIST P-256)。
   */
  public record KeyPair(BigInteger secretKey, ECPoint publicKey) {

    public static KeyPair generate() {
      try {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec(CURVE));
        java.security.KeyPair javaKp = kpg.generateKeyPair();
        ECPrivateKey sk = (ECPrivateKey) javaKp.getPrivate();
        ECPublicKey pk = (ECPublicKey) javaKp.getPublic();
        return new KeyPair(sk.getS(), pk.getW());
      } catch (Exception e) {
        throw new PvscConsensusException("VRF key generation failed", e);
      }
    }

    /**
     * 从 {@code dataDir/.vrf-secret} 加载已有 VRF 密钥对，若不存在则生成并保存。
     *
     * <p>持久化由 {@link VrfKeyStore} 负责（十六进制明文文本）。</p>
     *
     * @param dataDir 数据目录
     * @return 已有或新生成的密钥对
     */
    public static KeyPair loadOrGenerate(Path dataDir) {
      Path vrfPath = dataDir.resolve(".vrf-secret");
      return VrfKeyStore.loadOrGenerate(vrfPath).getKeyPair();
    }
  }

  // ── Proof ─────────────────────────────────────────────────────────────────

  /**
   * VRF 输出 — 包含 ZK 证明和确定性 beta 值。
   */
  public record Proof(ECPoint gamma, BigInteger c, BigInteger s, byte[] beta) {
    /** β 的十六进制表示。 */
    public String betaHex() {
      StringBuilder hex = new StringBuilder(beta.length * 2);
      for (byte b : beta) hex.append(String.format("%02x", b));
      return hex.toString();
    }
  }

  // ── 核心 API ──────────────────────────────────────────────────────────────

  /**
   * 对确定性消息生成 VRF 证明。
   *
   * <p>γ = sk·H(msg)，然后生成 Fiat-Shamir NIZK：
   * {@code c = H(G, H, pk, γ, U, V)}, {@code s = k - c·sk mod n}。</p>
   *
   * @param kp  VRF 密钥对
   * @param msg 输入消息
   * @return 证明 { gamma, c, s, beta }
   */
  public static Proof prove(KeyPair kp, byte[] msg) {
    BigInteger sk = kp.secretKey();
    ECPoint pk = kp.publicKey();

    // H = hash_to_curve(msg)
    ECPoint H = hashToCurve(msg);

    // γ = sk · H
    ECPoint gamma = scalarMult(H, sk);

    // 确定性 nonce
    BigInteger k = deterministicNonce(sk, H);

    // U = k·G, V = k·H
    ECPoint U = scalarMult(G, k);
    ECPoint V = scalarMult(H, k);

    // c = H(G, H, pk, γ, U, V)
    BigInteger c = computeChallenge(G, H, pk, gamma, U, V);

    // s = k - c·sk mod n
    BigInteger s = k.subtract(c.multiply(sk)).mod(N);

    // β = SHA-256(0x04 ‖ γ.x ‖ γ.y)
    byte[] beta = sha256Bytes(pointToBytes(gamma));

    return new Proof(gamma, c, s, beta);
  }

  /**
   * 验证 VRF 证明。
   *
   * @param pk   VRF 公钥
   * @param msg  原始消息（与 prove 输入相同）
   * @param proof 证明
   * @return 证明有效时为 true
   */
  public static boolean verify(ECPoint pk, byte[] msg, Proof proof) {
    try {
      // Off-curve points and infinity are rejected before any arithmetic, because pointAdd applies
      // its formulas to any coordinates it is given.
      if (!isOnCurve(pk) || !isOnCurve(proof.gamma())) {
        return false;
      }

      ECPoint H = hashToCurve(msg);

      // U' = s·G + c·pk  (理论上等于 k·G)
      ECPoint sG = scalarMult(G, proof.s());
      ECPoint cPK = scalarMult(pk, proof.c());
      // With s = k − c·sk, s·G + c·pk equals k·G, so an honest proof reproduces U exactly.
      ECPoint U = pointAdd(sG, cPK);

      // V' = s·H + c·γ   (理论上等于 k·H)
      ECPoint sH = scalarMult(H, proof.s());
      ECPoint cGamma = scalarMult(proof.gamma(), proof.c());
      ECPoint V = pointAdd(sH, cGamma);

      // c' = H(G, H, pk, γ, U, V) — 必须等于 proof.c
      BigInteger cPrime = computeChallenge(G, H, pk, proof.gamma(), U, V);
      // The points must be hashed in the same order as in prove, or even valid proofs fail here.
      if (!cPrime.equals(proof.c())) {
        return false;
      }

      // β 一致性检查
      byte[] expectedBeta = sha256Bytes(pointToBytes(proof.gamma()));
      // The challenge does not cover beta, so a proof with a valid γ but an altered beta is caught
      // only by this check.
      return Arrays.equals(expectedBeta, proof.beta());

    } catch (Exception e) {
      // Any arithmetic exception, such as a non-invertible denominator, is reported as an invalid
      // proof rather than thrown.
      return false;
    }
  }

  /**
   * 便利方法：从字符串消息生成并返回 beta 十六进制 seed。
   *
   * @param kp      VRF 密钥对
   * @param message 输入消息
   * @return VRF seed（64 字符十六进制 等于 32 字节）
   */
  public static String computeSeed(KeyPair kp, String message) {
    // Text is always encoded as UTF-8. verifySeed must use the same encoding or the hashed points
    // differ.
    return prove(kp, message.getBytes(StandardCharsets.UTF_8)).betaHex();
  }

  /**
   * 验证字符串消息（UTF-8 编码）的 VRF 证明。
   *
   * @param pk      VRF 公钥
   * @param message 原始消息
   * @param proof   证明
   * @return 证明有效且 beta 匹配时为 true
   */
  public static boolean verifySeed(ECPoint pk, String message, Proof proof) {
    return verify(pk, message.getBytes(StandardCharsets.UTF_8), proof);
  }

  // ── hash_to_curve（try-and-increment） ──────────────────────────────────────

  static ECPoint hashToCurve(byte[] msg) {
    BigInteger p = ((ECFieldFp) EC_PARAMS.getCurve().getField()).getP();
    BigInteger a = EC_PARAMS.getCurve().getA();
    BigInteger b = EC_PARAMS.getCurve().getB();

    // Each attempt appends one counter byte (0..255) and keeps the first x whose y² has a square
    // root.
    for (int ctr = 0; ctr < 256; ctr++) {
      byte[] input = new byte[msg.length + 1];
      System.arraycopy(msg, 0, input, 0, msg.length);
      input[msg.length] = (byte) ctr;

      byte[] hash = sha256Bytes(input);
      // Reducing mod p maps the 256-bit digest into the field. Digests at or above p wrap around.
      BigInteger x = new BigInteger(1, hash).mod(p);

      BigInteger ySquared = x.modPow(BigInteger.valueOf(3), p)
          .add(a.multiply(x))
          .add(b)
          .mod(p);

      BigInteger y = modSqrt(ySquared, p);
      if (y != null) {
        // Choosing the even root makes the point unique per message, and prover and verifier must
        // pick the same one.
        if (y.testBit(0)) {
          y = p.subtract(y);
        }
        return new ECPoint(x, y);
      }
    }
    throw new PvscConsensusException("hash_to_curve failed after 256 attempts");
  }

  // ── ECC 点运算 ────────────────────────────────────────────────────────────

  /** 检查点为 P-256 上的有限点（坐标在 [0, p) 且满足曲线方程）。 */
  private static boolean isOnCurve(ECPoint point) {
    if (point == null || point.equals(ECPoint.POINT_INFINITY)) return false;
    BigInteger p = ((ECFieldFp) EC_PARAMS.getCurve().getField()).getP();
    BigInteger x = point.getAffineX();
    BigInteger y = point.getAffineY();
    if (x.signum() < 0 || x.compareTo(p) >= 0 || y.signum() < 0 || y.compareTo(p) >= 0) {
      return false;
    }
    BigInteger a = EC_PARAMS.getCurve().getA();
    BigInteger b = EC_PARAMS.getCurve().getB();
    BigInteger lhs = y.modPow(BigInteger.TWO, p);
    BigInteger rhs = x.modPow(BigInteger.valueOf(3), p).add(a.multiply(x)).add(b).mod(p);
    return lhs.equals(rhs);
  }

  static ECPoint scalarMult(ECPoint point, BigInteger scalar) {
    BigInteger p = ((ECFieldFp) EC_PARAMS.getCurve().getField()).getP();
    // Reducing first maps negative or oversized scalars to the same point. A multiple of N gives
    // POINT_INFINITY because the loop never runs.
    scalar = scalar.mod(N);
    ECPoint result = ECPoint.POINT_INFINITY;
    ECPoint addend = point;

    // This is right-to-left double-and-add: a set bit i adds 2^i·point. For example, scalar 5
    // (binary 101) sums point and 4·point.
    for (int i = 0; i < scalar.bitLength(); i++) {
      if (scalar.testBit(i)) {
        result = pointAdd(result, addend);
      }
      addend = pointAdd(addend, addend);
    }
    return result;
  }

  static ECPoint pointAdd(ECPoint p1, ECPoint p2) {
    // Infinity acts as the identity, which lets scalarMult start its accumulator at
    // POINT_INFINITY.
    if (p1.equals(ECPoint.POINT_INFINITY)) return p2;
    if (p2.equals(ECPoint.POINT_INFINITY)) return p1;

    BigInteger p = ((ECFieldFp) EC_PARAMS.getCurve().getField()).getP();
    BigInteger x1 = p1.getAffineX();
    BigInteger y1 = p1.getAffineY();
    BigInteger x2 = p2.getAffineX();
    BigInteger y2 = p2.getAffineY();

    BigInteger lambda;
    // Equal points need the tangent slope (3x²+a)/(2y). The chord formula would divide by x2 − x1
    // = 0.
    if (x1.equals(x2) && y1.equals(y2)) {
      // Point doubling
      BigInteger a = EC_PARAMS.getCurve().getA();
      BigInteger num = x1.modPow(BigInteger.TWO, p).multiply(BigInteger.valueOf(3)).add(a).mod(p);
      BigInteger den = y1.multiply(BigInteger.TWO).modInverse(p);
      lambda = num.multiply(den).mod(p);
    } else {
      // Point addition
      BigInteger num = y2.subtract(y1).mod(p);
      BigInteger den = x2.subtract(x1).modInverse(p);
      lambda = num.multiply(den).mod(p);
    }

    // These are the affine sum formulas: x3 = λ² − x1 − x2 and y3 = λ(x1 − x3) − y1, both mod p.
    BigInteger x3 = lambda.modPow(BigInteger.TWO, p).subtract(x1).subtract(x2).mod(p);
    BigInteger y3 = lambda.multiply(x1.subtract(x3)).subtract(y1).mod(p);
    return new ECPoint(x3, y3);
  }

  // ── 密码学工具 ──────────────────────────────────────────────────────────────

  private static BigInteger computeChallenge(
      ECPoint g, ECPoint h, ECPoint pk, ECPoint gamma, ECPoint u, ECPoint v) {

    byte[] data = concat(
        pointToBytes(g), pointToBytes(h), pointToBytes(pk),
        pointToBytes(gamma), pointToBytes(u), pointToBytes(v));

    byte[] hash = sha256Bytes(data);
    // Only the first 16 digest bytes are kept, so c is always below 2^128.
    byte[] truncated = Arrays.copyOf(hash, 16);
    return new BigInteger(1, truncated);
  }

  /** 确定性 nonce：k = SHA-256(sk_bytes ‖ 0x04 ‖ H_x ‖ H_y) mod n。 */
  private static BigInteger deterministicNonce(BigInteger sk, ECPoint h) {
    // toByteArray gives the minimal two's-complement form, so its length varies with sk. The same
    // sk still always yields the same bytes.
    byte[] data = concat(sk.toByteArray(), pointToBytes(h));
    byte[] hash = sha256Bytes(data);
    return new BigInteger(1, hash).mod(N);
  }

  static byte[] pointToBytes(ECPoint point) {
    if (point.equals(ECPoint.POINT_INFINITY)) {
      // Infinity encodes as a single zero byte, which cannot collide with the 65-byte 0x04 form.
      return new byte[]{0};
    }
    // A coordinate with its top bit set comes out of toByteArray as 33 bytes with a leading 0x00.
    // padTo32 drops that byte.
    byte[] x = padTo32(point.getAffineX().toByteArray());
    byte[] y = padTo32(point.getAffineY().toByteArray());
    byte[] result = new byte[65];
    result[0] = 4;
    System.arraycopy(x, 0, result, 1, 32);
    System.arraycopy(y, 0, result, 33, 32);
    return result;
  }

  /**
   * Shorter arrays are left-padded with zeros and longer ones keep their last 32 bytes, which is
   * valid for non-negative values below 2^256.
   */
  private static byte[] padTo32(byte[] b) {
    if (b.length == 32) return b;
    if (b.length > 32) return Arrays.copyOfRange(b, b.length - 32, b.length);
    byte[] padded = new byte[32];
    System.arraycopy(b, 0, padded, 32 - b.length, b.length);
    return padded;
  }

  private static byte[] concat(byte[]... arrays) {
    int total = 0;
    for (byte[] a : arrays) total += a.length;
    byte[] result = new byte[total];
    int pos = 0;
    for (byte[] a : arrays) {
      System.arraycopy(a, 0, result, pos, a.length);
      pos += a.length;
    }
    return result;
  }

  private static byte[] sha256Bytes(byte[] input) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(input);
    } catch (NoSuchAlgorithmException e) {
      throw new PvscConsensusException("SHA-256 unavailable", e);
    }
  }

  private static BigInteger modSqrt(BigInteger a, BigInteger p) {
    if (a.signum() == 0) return BigInteger.ZERO;
    // P-256 p ≡ 3 mod 4 时：sqrt(a) = a^((p+1)/4) mod p
    BigInteger exp = p.add(BigInteger.ONE).shiftRight(2);
    BigInteger root = a.modPow(exp, p);
    // The candidate is a root only when a is a quadratic residue. Squaring it back detects the
    // other case, and the null return makes hashToCurve try the next counter.
    if (root.modPow(BigInteger.TWO, p).equals(a.mod(p))) {
      return root;
    }
    return null;
  }
}

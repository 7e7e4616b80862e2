/*
 * Keeps user-defined packs, which are named lists of plugin IDs with optional industry tags, as
 * one row each in pulse_custom_packs, with both lists held as JSON text. The constructor creates
 * the table and a per-user index unless the connection is PostgreSQL. create turns the name into a
 * slug and finds a free custom:userId:slug id by probing get with numeric suffixes. update and
 * delete match on both pack_id and user_id, so one user cannot change another user's pack. Every
 * read maps rows through read and readList, and each successful create, update or delete then runs
 * the registered mutation listeners.
 */
package com.cydato.pulse.workspace;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-user store of <em>user-defined custom packs</em> — named bundles of plugin IDs.
 *
 * <p>Uses a plain {@code Connection} with JSON-array columns for list values. Identifiers are
 * namespaced as {@code custom:<userId>:<slug>}.
 */
public final class CustomPackStore {

  private static final Logger log = LoggerFactory.getLogger(CustomPackStore.class);
  /**
   * One shared mapper, used only to turn the list columns into JSON and back.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** Immutable view of a persisted custom pack. */
  public record CustomPack(
      String packId,
      String userId,
      String name,
      String description,
      List<String> industries,
      List<String> pluginIds,
      Instant createdAt,
      Instant updatedAt) {}

  /**
   * Every statement in this store runs on this single connection.
   */
  private final Connection connection;
  private final Clock clock;
  /**
   * Copy-on-write lets listeners be added while notifyMutation is iterating. Each notification
   * walks a snapshot of the list.
   */
  private final List<Runnable> mutationListeners = new CopyOnWriteArrayList<>();

  /** Convenience constructor — uses {@link Clock#systemUTC()}. */
  public CustomPackStore(Connection connection) {
    this(connection, Clock.systemUTC());
  }

  /** Constructor accepting an injected clock for deterministic tests. */
  public CustomPackStore(Connection connection, Clock clock) {
    this.connection = Objects.requireNonNull(connection, "connection");
    this.clock = Objects.requireNonNull(clock, "clock");
    initSchema();
  }

  /**
   * The dialect comes from the JDBC product name. Any failure, including metadata errors, counts
   * as not PostgreSQL, so initSchema then tries to create the tables.
   */
  private boolean isPostgres() {
    try {
      return "postgresql"
          .equals(
              SqlDialect.forProduct(connection.getMetaData().getDatabaseProductName())
                  .backend());
    } catch (Exception e) {
      return false;
    }
  }

  /** Register a callback fired after any successful create/update/delete. */
  public void addMutationListener(Runnable listener) {
    // Null listeners are ignored, so notifyMutation never has to check for them.
    if (listener != null) {
      mutationListeners.add(listener);
    }
  }

  /** Fire all registered mutation listeners; failures are swallowed and logged. */
  private void notifyMutation() {
    // One failing listener is logged, and the listeners after it still run. Only RuntimeException
    // is caught.
    for (Runnable r : mutationListeners) {
      try {
        r.run();
      } catch (RuntimeException e) {
        log.warn("Custom-pack mutation listener threw: {}", e.getMessage());
      }
    }
  }

  private void initSchema() {
    // On Postgres the schema is not created by this store.
    if (isPostgres()) return;
    // IF NOT EXISTS lets several stores be built on the same database without errors.
    try (Statement st = connection.createStatement()) {
      st.execute("""
    CREATE TABLE IF NOT EXISTS pulse_custom_packs (
      pack_id VARCHAR(128) NOT NULL,
      user_id VARCHAR(128) NOT NULL,
      name VARCHAR(256) NOT NULL,
      description TEXT,
      industries_json TEXT,
      plugin_ids_json TEXT NOT NULL,
      created_at TIMESTAMP NOT NULL,
      updated_at TIMESTAMP NOT NULL,
      PRIMARY KEY (pack_id)
    )
""");
      // The index columns match listByUser's filter and its updated_at DESC order.
      st.execute("""
    CREATE INDEX IF NOT EXISTS idx_pulse_custom_packs_user
      ON pulse_custom_packs (user_id, updated_at DESC)
""");
    } catch (SQLException e) {
      // A failure here makes the constructor throw, so no store exists on a schema that could not
      // be created.
      throw new IllegalStateException("Failed to initialise pulse_custom_packs schema", e);
    }
  }

  /**
   * Create a new custom pack.
   *
   * @param userId owning user
   * @param name human-readable display name
   * @param description optional description
   * @param industries industry tags
   * @param pluginIds plugin IDs the pack selects (non-empty)
   * @return the persisted pack
   */
  public CustomPack create(
      String userId,
      String name,
      String description,
      List<String> industries,
      List<String> pluginIds) {
    // Only name, userId and a non-empty pluginIds are required. description and industries may be
    // null.
    requireNonBlank(userId, "userId");
    requireNonBlank(name, "name");
    Objects.requireNonNull(pluginIds, "pluginIds");
    if (pluginIds.isEmpty()) {
      throw new IllegalArgumentException("pluginIds must not be empty");
    }

    // For example, user "u1" and name "My Pack!" slugify to "my-pack", giving base
    // "custom:u1:my-pack".
    String slug = slugify(name);
    String baseId = "custom:" + userId + ":" + slug;
    // If that base id is taken, the first free id among "custom:u1:my-pack-2", "-3", and so on is
    // used.
    String packId = uniqueId(baseId);
    // One instant is used for both timestamps, so a new pack has createdAt equal to updatedAt.
    Instant now = clock.instant();

    try (PreparedStatement ps =
        connection.prepareStatement(
            "INSERT INTO pulse_custom_packs ("
                + "pack_id, user_id, name, description, industries_json, "
                + " plugin_ids_json, created_at, updated_at) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
      ps.setString(1, packId);
      ps.setString(2, userId);
      ps.setString(3, name);
      ps.setString(4, description);
      // writeList stores null or empty industries as "[]".
      ps.setString(5, writeList(industries));
      ps.setString(6, writeList(pluginIds));
      ps.setTimestamp(7, Timestamp.from(now));
      ps.setTimestamp(8, Timestamp.from(now));
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new IllegalStateException("Failed to create custom pack " + packId, e);
    }
    // The returned record is built from the arguments instead of being read back. Null industries
    // become an empty list, matching what read would return for "[]".
    CustomPack created =
        new CustomPack(
            packId,
            userId,
            name,
            description,
            industries == null ? List.of() : List.copyOf(industries),
            List.copyOf(pluginIds),
            now,
            now);
    // Runs only after executeUpdate has returned without error.
    notifyMutation();
    return created;
  }

  /**
   * Update an existing pack owned by {@code userId}. No-op if the pack does not exist OR is owned
   * by a different user.
   *
   * @return the refreshed pack, or empty if nothing was updated.
   */
  public Optional<CustomPack> update(
      String userId,
      String packId,
      String name,
      String description,
      List<String> industries,
      List<String> pluginIds) {
    requireNonBlank(userId, "userId");
    requireNonBlank(packId, "packId");
    requireNonBlank(name, "name");
    Objects.requireNonNull(pluginIds, "pluginIds");
    if (pluginIds.isEmpty()) {
      throw new IllegalArgumentException("pluginIds must not be empty");
    }
    // A pack owned by someone else gives the same empty result as a missing one, so callers cannot
    // tell the two cases apart.
    Optional<CustomPack> existing = get(packId);
    if (existing.isEmpty() || !existing.get().userId().equals(userId)) {
      return Optional.empty();
    }
    Instant now = clock.instant();
    try (PreparedStatement ps =
        connection.prepareStatement(
            "UPDATE pulse_custom_packs SET "
                + "name = ?, description = ?, industries_json = ?, "
                + "plugin_ids_json = ?, updated_at = ? "
                + "WHERE pack_id = ? AND user_id = ?")) {
      ps.setString(1, name);
      ps.setString(2, description);
      ps.setString(3, writeList(industries));
      ps.setString(4, writeList(pluginIds));
      ps.setTimestamp(5, Timestamp.from(now));
      ps.setString(6, packId);
      ps.setString(7, userId);
      // user_id is also in the WHERE clause, so zero rows means the row was not matched even
      // though the earlier get found it.
      int rows = ps.executeUpdate();
      if (rows == 0) {
        return Optional.empty();
      }
    } catch (SQLException e) {
      throw new IllegalStateException("Failed to update custom pack " + packId, e);
    }
    // createdAt is kept from the stored row. Only updatedAt moves to now.
    CustomPack updated =
        new CustomPack(
            packId,
            userId,
            name,
            description,
            industries == null ? List.of() : List.copyOf(industries),
            List.copyOf(pluginIds),
            existing.get().createdAt(),
            now);
    notifyMutation();
    return Optional.of(updated);
  }

  /**
   * Delete a custom pack owned by {@code userId}.
   *
   * @return true when a row was removed.
   */
  public boolean delete(String userId, String packId) {
    // Null ids return false without a query. Blank ids are not rejected and simply match nothing.
    if (userId == null || packId == null) {
      return false;
    }
    int rows;
    try (PreparedStatement ps =
        connection.prepareStatement(
            "DELETE FROM pulse_custom_packs WHERE pack_id = ? AND user_id = ?")) {
      ps.setString(1, packId);
      ps.setString(2, userId);
      rows = ps.executeUpdate();
    } catch (SQLException e) {
      throw new IllegalStateException("Failed to delete custom pack " + packId, e);
    }
    // Listeners fire only when a row was actually removed.
    if (rows > 0) {
      notifyMutation();
    }
    return rows > 0;
  }

  /** Lookup a single custom pack by id; empty when absent. */
  public Optional<CustomPack> get(String packId) {
    if (packId == null) {
      return Optional.empty();
    }
    try (PreparedStatement ps =
        connection.prepareStatement(
            "SELECT pack_id, user_id, name, description, industries_json, "
                + "plugin_ids_json, created_at, updated_at FROM pulse_custom_packs "
                + "WHERE pack_id = ?")) {
      ps.setString(1, packId);
      try (ResultSet rs = ps.executeQuery()) {
        // pack_id is the primary key, so at most one row can match.
        if (!rs.next()) {
          return Optional.empty();
        }
        return Optional.of(read(rs));
      }
    } catch (SQLException e) {
      throw new IllegalStateException("Failed to read custom pack " + packId, e);
    }
  }

  /**
   * List all custom packs, newest-updated first, across all users. Used by the plugin-to-pack
   * reverse index so that user-defined bundles are searchable alongside the canonical catalog.
   *
   * @return possibly-empty list; never null
   */
  public List<CustomPack> listAll() {
    List<CustomPack> out = new ArrayList<>();
    // Covers all users. pack_id breaks ties on equal updated_at, so the order stays stable between
    // calls.
    try (PreparedStatement ps =
            connection.prepareStatement(
                "SELECT pack_id, user_id, name, description, industries_json, "
                    + "plugin_ids_json, created_at, updated_at FROM pulse_custom_packs "
                + "ORDER BY updated_at DESC, pack_id ASC");
        ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        out.add(read(rs));
      }
      return out;
    } catch (SQLException e) {
      throw new IllegalStateException("Failed to list all custom packs", e);
    }
  }

  /**
   * List custom packs owned by {@code userId}, newest-updated first.
   *
   * @return possibly-empty list; never null
   */
  public List<CustomPack> listByUser(String userId) {
    if (userId == null) {
      return List.of();
    }
    List<CustomPack> out = new ArrayList<>();
    try (PreparedStatement ps =
        connection.prepareStatement(
            "SELECT pack_id, user_id, name, description, industries_json, "
                + "plugin_ids_json, created_at, updated_at FROM pulse_custom_packs "
                + "WHERE user_id = ? ORDER BY updated_at DESC, pack_id ASC")) {
      ps.setString(1, userId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          out.add(read(rs));
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException("Failed to list custom packs for user " + userId, e);
    }
    return out;
  }

  /**
   * Both timestamp columns are NOT NULL in this schema. The list columns go through readList, so
   * null or malformed JSON reads as an empty list.
   */
  private CustomPack read(ResultSet rs) throws SQLException {
    return new CustomPack(
        rs.getString("pack_id"),
        rs.getString("user_id"),
        rs.getString("name"),
        rs.getString("description"),
        readList(rs.getString("industries_json")),
        readList(rs.getString("plugin_ids_json")),
        rs.getTimestamp("created_at").toInstant(),
        rs.getTimestamp("updated_at").toInstant());
  }

  /** Append a numeric suffix when a slug collides with an existing pack id. */
  private String uniqueId(String base) {
    // Each probe runs a get query across all users. The search covers suffixes 2 through 999999
    // and then gives up.
    if (get(base).isEmpty()) {
      return base;
    }
    for (int i = 2; i < 1_000_000; i++) {
      String candidate = base + "-" + i;
      if (get(candidate).isEmpty()) {
        return candidate;
      }
    }
    throw new IllegalStateException("Could not find a free pack id for base " + base);
  }

  /** Slugify a name to [a-z0-9-]; collapses runs and trims to 64 chars. Defaults to {@code pack}. */
  static String slugify(String name) {
    if (name == null) {
      return "pack";
    }
    // NFD splits accented letters into a base letter plus combining marks, and the marks are then
    // removed, so "Café" becomes "Cafe".
    String stripped = Normalizer.normalize(name, Normalizer.Form.NFD)
        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    StringBuilder sb = new StringBuilder(stripped.length());
    boolean lastDash = false;
    for (int i = 0; i < stripped.length(); i++) {
      // Only ASCII letters and digits are kept. Any other character, including letters outside
      // a-z, acts as a separator.
      char c = Character.toLowerCase(stripped.charAt(i));
      if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
        sb.append(c);
        lastDash = false;
      } else if (!lastDash && sb.length() > 0) {
        sb.append('-');
        lastDash = true;
      }
    }
    // Removes a trailing dash left by separators at the end, for example "abc!" becomes "abc".
    while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '-') {
      sb.deleteCharAt(sb.length() - 1);
    }
    // A name with no ASCII letters or digits, such as "!!!", falls back to "pack".
    if (sb.length() == 0) {
      return "pack";
    }
    if (sb.length() > 64) {
      sb.setLength(64);
    }
    // Only a-z, 0-9 and '-' remain at this point, so this final lowercasing leaves the value
    // unchanged.
    return sb.toString().toLowerCase(Locale.ROOT);
  }

  /**
   * Null and empty lists both become "[]", so the NOT NULL plugin_ids_json column is always set.
   */
  private static String writeList(List<String> list) {
    if (list == null || list.isEmpty()) {
      return "[]";
    }
    try {
      return MAPPER.writeValueAsString(list);
    } catch (Exception e) {
      throw new IllegalStateException("Failed to serialise list", e);
    }
  }

  /**
   * Null, blank and unparsable JSON all read as an empty list. A bad row is logged but does not
   * fail the whole read or listing.
   */
  private static List<String> readList(String json) {
    if (json == null || json.isBlank()) {
      return List.of();
    }
    try {
      return MAPPER.readValue(json, new TypeReference<List<String>>() {});
    } catch (Exception e) {
      log.warn("Failed to parse list json, treating as empty: {}", e.getMessage());
      return List.of();
    }
  }

  /**
   * Used for the required string arguments of create and update.
   */
  private static void requireNonBlank(String value, String name) {
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException(name + " must not be null or blank");
    }
  }
}

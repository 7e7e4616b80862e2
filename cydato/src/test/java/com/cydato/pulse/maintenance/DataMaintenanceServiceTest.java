package com.cydato.pulse.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.PulseStore;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataMaintenanceServiceTest {

    @TempDir
    Path dir;

    @Test
    void purgesOnlyRowsOlderThanEachRetentionWindow() throws Exception {
        long day = 86_400_000L;
        long now = System.currentTimeMillis();
        PulseConfig config = new PulseConfig();
        config.setChatHistoryRetentionDays(10);
        config.setEventRetentionDays(5);
        config.setSessionRetentionDays(20);
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString());
             Connection chat = store.chatDataSource().getConnection();
             Connection events = DriverManager.getConnection("jdbc:h2:" + dir.resolve("events"));
             PulseEventBus bus = new PulseEventBus(events);
             Statement st = chat.createStatement()) {
            st.execute("INSERT INTO pulse_messages (id, session_id, role, content, \"TIMESTAMP\") VALUES ('m-old','s','user','x'," + (now - 11 * day) + "),"
                    + "('m-new','s','user','x'," + (now - 9 * day) + ")");
            st.execute("INSERT INTO pulse_sessions (id, user_id, agent_id, title, created_at) VALUES ('s-old','u',NULL,'t','" + Instant.ofEpochMilli(now - 21 * day) + "'),"
                    + "('s-new','u',NULL,'t','" + Instant.ofEpochMilli(now - day) + "')");
            try (Statement ev = events.createStatement()) {
                ev.execute("INSERT INTO pulse_events (id, topic, \"KEY\", \"VALUE\", \"TIMESTAMP\") VALUES "
                        + "('e-old','t','k','v'," + (now - 6 * day) + "),('e-new','t','k','v'," + now + ")");
            }

            try (DataMaintenanceService maintenance = new DataMaintenanceService(config, chat, events)) {
                String summary = maintenance.runMaintenance();
                assertEquals(true, summary.contains("1 old chat messages removed"), summary);
                assertEquals(true, summary.contains("1 old events removed"), summary);
                assertEquals(3L, ((Map<?, ?>) maintenance.statusJson().get("lastRun")).get("recordsRemoved"));
                assertEquals("Maintenance completed — nothing to clean up.", maintenance.runMaintenance());
            }
            assertEquals("m-new", single(chat, "SELECT id FROM pulse_messages"));
            assertEquals("s-new", single(chat, "SELECT id FROM pulse_sessions"));
            assertEquals("e-new", single(events, "SELECT id FROM pulse_events"));
        }
    }

    private static String single(Connection c, String sql) throws Exception {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            String id = rs.getString(1);
            assertEquals(false, rs.next());
            return id;
        }
    }
}

package com.cydato.pulse.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Structural gate for generated app screens ({@code src/App.tsx}).
 *
 * <p>Checks for a default export, the generated client import, imports that resolve in the
 * project, known {@code components/ui} names, and no hand-rolled table/layout markup. It
 * imposes no app-specific structure.</p>
 *
 * <p>Returns human-readable violations; an empty list means the screen is structurally sound.</p>
 */
public final class AppUiValidator {

    private AppUiValidator() {
    }

    /** Packages/relative modules that resolve in the project. */
    private static final Set<String> ALLOWED_IMPORTS = Set.of(
            "react", "react-dom", "react-dom/client",
            "./api/client", "./api/session", "./components/ui", "lucide-react");

    /** Named exports exposed by {@code components/ui}. */
    private static final Set<String> UI_EXPORTS = Set.of(
            "Shell", "Card", "CardHeader", "Stat", "Badge", "Button", "DataTable");

    /** Capture every import-from source string, whatever the clause shape. */
    private static final Pattern IMPORT = Pattern.compile(
            "import\\s+(?:type\\s+)?(?:[\\w*{},\\s]+?\\s+from\\s+)?['\"]([^'\"]+)['\"]");

    /** Capture the braced import list specifically from {@code './components/ui'}. */
    private static final Pattern UI_IMPORT = Pattern.compile(
            "import\\s*\\{([^}]*)\\}\\s*from\\s*['\"]\\./components/ui['\"]");

    /**
     * Plain case-sensitive substring matches, so a hit inside a string or comment also counts, and
     * "<Table" does not.
     */
    private static final List<String> FORBIDDEN_TAGS = List.of("<table", "<thead", "<tbody", "<aside");

    /**
     * @param screen the candidate {@code src/App.tsx} body.
     * @return violations; empty == sound.
     */
    public static List<String> validate(String screen) {
        List<String> v = new ArrayList<>();

        // On empty input only this one violation is reported, and no other check runs.
        if (screen == null || screen.isBlank()) {
            v.add("Empty output — return a complete src/App.tsx.");
            return v;
        }

        // 1. App component must be exported as the default. Accept any decl style that ends in it.
        if (!screen.contains("export default")) {
            v.add("Missing default export — the file must `export default` the App component "
                    + "(e.g. `export default function App() { ... }` or `const App = () => {...}; export default App;`).");
        }

        // 2. Must talk through the generated client.
        if (!screen.contains("./api/client")) {
            v.add("Missing client import — `import { <App>Client } from './api/client'` and construct it.");
        }

        // 3. Imports must resolve: only the listed packages/relatives are allowed.
        Matcher m = IMPORT.matcher(screen);
        // Side-effect imports such as `import './x.css'` are captured too, because the clause
        // before "from" is optional.
        while (m.find()) {
            String src = m.group(1);
            // An exact match is required, so "./api/client.ts" or a package subpath is rejected.
            if (!ALLOWED_IMPORTS.contains(src)) {
                v.add("Illegal import from '" + src + "' — only these resolve in the project: "
                        + "react, react-dom, ./api/client, ./api/session, ./components/ui, lucide-react. "
                        + "Do not add packages.");
            }
        }

        // 4. Imported UI names must be known exports of components/ui.
        Matcher um = UI_IMPORT.matcher(screen);
        // Only braced named imports from exactly './components/ui' are checked here. Default or
        // namespace imports are not.
        while (um.find()) {
            for (String raw : um.group(1).split(",")) {
                String name = raw.trim();
                // A trailing comma yields an empty entry, which is skipped.
                if (name.isEmpty()) {
                    continue;
                }
                // `Shell as X` -> the imported symbol is the part before "as".
                String imported = name.split("\\s+as\\s+")[0].trim();
                if (!imported.isEmpty() && !UI_EXPORTS.contains(imported)) {
                    v.add("Unknown component '" + imported + "' imported from './components/ui'. "
                            + "Available: Shell, Card, CardHeader, Stat, Badge, Button, DataTable. "
                            + "Compose those instead of inventing components.");
                }
            }
        }

        // 5. No hand-rolled table/layout markup — Shell owns the layout and DataTable owns tables.
        for (String tag : FORBIDDEN_TAGS) {
            if (screen.contains(tag)) {
                v.add("Remove hand-rolled '" + tag + "' — use the kit (<DataTable rows=... /> for "
                        + "tables; <Shell title=...> already renders the header/layout).");
            }
        }

        // One message is added per occurrence, so an illegal import repeated twice is reported
        // twice.
        return v;
    }
}

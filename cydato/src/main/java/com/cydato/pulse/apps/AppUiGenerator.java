/*
 * Builds every file of a standalone React frontend for one app and returns them as a map from
 * project-relative path to file text. generate fills most entries from fixed templates with %ID%
 * replaced by the app id, stores the caller's client source unchanged, and chooses App.tsx from
 * either an authored screen or a template filled with routes picked from the descriptor's paths.
 * buildPrompt, sanitizeScreen and buildRepairPrompt support an optional model-authored screen: the
 * prompt lists the routes and the exact component props, sanitizeScreen strips code fences and
 * rejects text without a default export or a client import, and the repair prompt sends back
 * failing code with its issues. generate and buildPrompt derive the client class name the same
 * way, so the screen's import matches the scaffolded client.
 */
package com.cydato.pulse.apps;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generates a bespoke React + Vite + Tailwind frontend for an app, built on the
 * app's typed client and a shadcn-style component kit ({@link #UI_TSX}).
 *
 * <p>This class emits the full deterministic <em>scaffold</em> (config +
 * components + client + {@code App.tsx}); an LLM may optionally author the
 * single {@code App.tsx} screen via {@link #buildPrompt}/{@link #sanitizeScreen}.
 * {@link #generate} with a {@code null} or blank screen falls back to the
 * deterministic screen.
 */
public final class AppUiGenerator {

  /**
   * Every member is static, so the private constructor keeps the class from being instantiated.
   */
  private AppUiGenerator() {}

  /**
   * @param appId      app id
   * @param descriptor the app's OpenAPI descriptor (drives the screen)
   * @param clientTs   the app's typed client source
   * @param screenTsx  optional LLM-authored {@code src/App.tsx}; {@code null} or blank →
   *                   the deterministic records + submit screen
   */
  public static Map<String, String> generate(String appId, JsonNode descriptor, String clientTs, String screenTsx) {
    // The name has to match the class exported by clientTs; for example "risk-alerts" becomes
    // "RiskAlertsClient".
    String cls = pascal(appId) + "Client";
    // The first non-stream GET under the app's prefix feeds the records table; an empty string
    // makes the screen's load() return at once.
    String dataRoute = firstRoute(descriptor, appId, "get", false);
    String streamRoute = firstRoute(descriptor, appId, "get", true);
    // The first non-stream POST drives the submit form; when there is none, the form block is left
    // out of the screen.
    String pipelineRoute = firstRoute(descriptor, appId, "post", false);

    // LinkedHashMap keeps insertion order, so a caller that iterates to write files gets config
    // first, then sources, then README.md.
    Map<String, String> f = new LinkedHashMap<>();
    // String.replace substitutes every %ID% occurrence, and appId goes in as is, without JSON or
    // HTML escaping.
    f.put("package.json", PACKAGE_JSON.replace("%ID%", appId));
    f.put("tsconfig.json", TSCONFIG);
    f.put("vite.config.ts", VITE_CONFIG);
    f.put("index.html", INDEX_HTML.replace("%ID%", appId));
    f.put("src/main.tsx", MAIN_TSX);
    // The vite/client reference types import.meta.env, which session.ts reads.
    f.put("src/vite-env.d.ts", "/// <reference types=\"vite/client\" />\n");
    f.put("src/index.css", INDEX_CSS);
    f.put("src/lib/cn.ts", CN_TS);
    // The client source is stored unchanged; a null clientTs is stored as a null value, since
    // LinkedHashMap allows null values.
    f.put("src/api/client.ts", clientTs);
    f.put("src/api/session.ts", SESSION_TS);
    f.put("src/components/ui.tsx", UI_TSX);
    // A whitespace-only screen counts as absent; generate does not run sanitizeScreen, so a
    // supplied screen is written exactly as given.
    f.put("src/App.tsx", screenTsx != null && !screenTsx.isBlank()
        ? screenTsx
        : deterministicScreen(appId, cls, dataRoute, pipelineRoute, streamRoute));
    f.put("README.md", README.replace("%ID%", appId));
    return f;
  }

  // ── LLM screen contract ──

  /**
   * The constrained prompt for the LLM: author only {@code src/App.tsx} against
   * the fixed client + component kit, given the app's routes and a design brief.
   */
  public static String buildPrompt(String appId, JsonNode descriptor, String userBrief) {
    // Derived exactly as in generate, so the import and constructor the prompt demands match the
    // scaffolded client.
    String cls = pascal(appId) + "Client";
    StringBuilder routes = new StringBuilder();
    // With a null descriptor or no "paths" field, the route section of the prompt reads "(none)".
    JsonNode paths = descriptor == null ? null : descriptor.get("paths");
    // Unlike firstRoute, this lists every path and every verb, including those outside the app's
    // /api/pulse/x/ prefix.
    if (paths != null) paths.fieldNames().forEachRemaining(p -> {
      JsonNode ops = paths.get(p);
      ops.fieldNames().forEachRemaining(verb -> {
        // path() yields a missing node rather than null, so an absent summary becomes "" and its "
        // — " suffix is left off.
        String summary = ops.get(verb).path("summary").asText("");
        boolean stream = ops.get(verb).path("x-pulse-stream").asBoolean(false);
        // A streaming GET with a summary renders as "  GET /api/pulse/x/demo/feed (SSE stream) —
        // Live feed".
        routes.append("  ").append(verb.toUpperCase(Locale.ROOT)).append(' ').append(p)
            .append(stream ? " (SSE stream)" : "")
            .append(summary.isBlank() ? "" : " — " + summary).append('\n');
      });
    });
    // The listed prop signatures restate those in UI_TSX; if a component there changes and this
    // text does not, the model will write props that fail the strict type check. A null or blank
    // brief is replaced by a generic dashboard brief.
    return "You are a senior React engineer. Generate a SINGLE file `src/App.tsx` for a\n" +
        "production-grade dashboard for the app \"" + appId + "\". Output ONLY TypeScript/TSX code,\n" +
        "no markdown fences, no prose.\n\n" +
        "Hard requirements:\n" +
        "- Default-export a component `App`.\n" +
        "- Import the typed client: `import { " + cls + " } from './api/client'`.\n" +
        "- Import session helpers: `import { baseUrl, token } from './api/session'`.\n" +
        "- Construct it once: `const client = new " + cls + "({ baseUrl: baseUrl(), token: token() })`.\n" +
        "- Use ONLY these UI components (Tailwind, shadcn-style), already provided, with EXACTLY\n" +
        "  these prop signatures (do not invent other props; pass values via props, NOT children\n" +
        "  where a prop is specified):\n" +
        "  `import { Shell, Card, CardHeader, Stat, Badge, Button, DataTable } from './components/ui'`\n" +
        "    * Shell({ title: string; subtitle?: string; children }) — the page chrome (header + main). Wrap everything in ONE <Shell title=... >.\n" +
        "    * Card({ className?: string; children }) — a surface.\n" +
        "    * CardHeader({ title: ReactNode; action?: ReactNode }) — pass the title via the `title` prop.\n" +
        "    * Stat({ label: string; value: ReactNode; hint?: ReactNode }) — a KPI tile; e.g. <Stat label=\"Total alerts\" value={n} />.\n" +
        "    * Badge({ children }) — a status pill; colour is automatic from the text.\n" +
        "    * Button({ children; onClick?: () => void; variant?: 'primary' | 'ghost'; disabled?: boolean }).\n" +
        "    * DataTable({ rows: { id: string; doc?: Record<string, unknown> }[] }) — renders a table with badges; just pass rows.\n" +
        "- Do NOT build your own <table>, <header>, <aside> or charts — compose the components above\n" +
        "  (Shell already provides the header/layout). For \"alerts by risk\", show counts as a row of small Cards, not a placeholder div.\n" +
        "- Read data via `client.request<{records?:{id:string;doc?:Record<string,unknown>}[]}>('GET', '<path>')`\n" +
        "  and POST via `client.request('POST', '<path>', body)`. Use the EXACT paths below.\n" +
        "- Tailwind classes only; no new dependencies; no React import needed (jsx: react-jsx). It MUST compile under strict TS.\n\n" +
        "Design brief from the operator:\n" +
        (userBrief == null || userBrief.isBlank() ? "A clean, modern admin dashboard." : userBrief) + "\n\n" +
        "The app's API routes (use these exact paths):\n" +
        (routes.toString().isBlank() ? "  (none)" : routes.toString()) + "\n";
  }

  /**
   * A repair prompt for a previously-generated {@code App.tsx}: lists the
   * issues that break its build (and the offending code) and asks for a fixed
   * {@code App.tsx}.
   */
  public static String buildRepairPrompt(String previousCode, List<String> violations) {
    StringBuilder issues = new StringBuilder();
    // Each violation becomes one "- " bullet line; a null list makes the for-each throw
    // NullPointerException.
    for (String x : violations) issues.append("- ").append(x).append('\n');
    // A null previousCode leaves the "Previous code:" section empty instead of printing "null".
    return "The src/App.tsx you produced has issues that break the build. Fix ALL of them and\n" +
        "return ONLY the corrected, complete src/App.tsx (no markdown fences, no prose).\n" +
        "Keep the same constraints (default-export App, the provided client + ./components/ui\n" +
        "kit with their exact props, Tailwind only, no new imports).\n\n" +
        "Issues to fix:\n" + issues + "\n" +
        "Previous code:\n" + (previousCode == null ? "" : previousCode) + "\n";
  }

  /** Strip fences and validate an LLM-authored screen; returns the code, or null if unusable. */
  public static String sanitizeScreen(String raw) {
    // Null input is reported as unusable, the same as failed validation.
    if (raw == null) return null;
    String s = raw.trim();
    // Only the first fence position matters for the start; any text before it, such as prose, is
    // discarded.
    int fence = s.indexOf("```");
    if (fence >= 0) {
      // Skipping to the newline after the opening fence drops its language tag, as in "```tsx".
      int start = s.indexOf('\n', fence);
      // With a single fence, end equals fence and so is before start, and the text is kept
      // unstripped.
      int end = s.lastIndexOf("```");
      // For "Here:\n```tsx\ncode\n```", start is the newline after "```tsx", end is the closing
      // fence, and the result is "code".
      if (start > 0 && end > start) s = s.substring(start + 1, end).trim();
    }
    // These checks are plain substring tests, not a parse or compile; either export form is
    // accepted.
    if (!s.contains("export default") && !s.contains("export function App")) return null;
    // Without an import from ./api/client, the screen could not use the typed client.
    if (!s.contains("./api/client")) return null;
    return s;
  }

  // ── internals ─────────────────────────────────────────────────────────────

  private static String firstRoute(JsonNode descriptor, String appId, String verb, boolean wantStream) {
    // A null descriptor or missing "paths" gives "", which callers read as no route.
    JsonNode paths = descriptor == null ? null : descriptor.get("paths");
    if (paths == null) return "";
    // Only paths scoped to this app count; "/api/pulse/x/demo/records" matches for appId "demo",
    // but "/api/pulse/x/demo" with no trailing slash does not.
    String prefix = "/api/pulse/x/" + appId + "/";
    // Paths are tried in the descriptor's field order, so "first" means first in the JSON
    // document.
    for (Iterator<String> it = paths.fieldNames(); it.hasNext(); ) {
      String p = it.next();
      if (!p.startsWith(prefix)) continue;
      // verb is lower-case ("get", "post") because OpenAPI operation keys are lower-case.
      JsonNode op = paths.get(p).get(verb);
      if (op == null) continue;
      // An absent x-pulse-stream flag counts as false, so a non-stream search matches plain
      // operations.
      boolean stream = op.path("x-pulse-stream").asBoolean(false);
      // A path whose operation has the wrong stream flag is skipped, and the search goes on to
      // later paths.
      if (stream == wantStream) return p;
    }
    return "";
  }

  private static String pascal(String s) {
    // Runs of characters outside ASCII letters and digits become single separators; for example
    // "my-app_v2" becomes "my app v2".
    String cleaned = s.replaceAll("[^A-Za-z0-9]+", " ").trim();
    // An id made only of separators yields "App", so the class name is never just "Client".
    if (cleaned.isEmpty()) return "App";
    StringBuilder b = new StringBuilder();
    for (String w : cleaned.split("\\s+"))
      b.append(Character.toUpperCase(w.charAt(0))).append(w.length() > 1 ? w.substring(1) : "");
    return b.toString();
  }

  /** The fallback screen: a records table plus, when a POST route exists, a submit form. */
  private static String deterministicScreen(String appId, String cls, String dataRoute, String pipelineRoute,
                                            String streamRoute) {
    // %PIPE% never matches inside %PIPEBLOCK%, because PIPE there is followed by B and not by %,
    // so replacing routes first leaves the block marker intact. The form block uses body, setBody,
    // publish, result and Send, all of which the template defines.
    return DETERMINISTIC_SCREEN.replace("%CLS%", cls)
        .replace("%DATA%", dataRoute == null ? "" : dataRoute)
        .replace("%PIPE%", pipelineRoute == null ? "" : pipelineRoute)
        .replace("%ID%", appId)
        .replace("%PIPEBLOCK%", pipelineRoute == null || pipelineRoute.isBlank()
            ? ""
            : """
              <Card>
                <CardHeader title=\"Submit\" />
                <div className=\"p-5 space-y-2\">
                  <textarea value={body} onChange={(e) => setBody(e.target.value)} rows={4}
                    className=\"w-full rounded-lg border border-border bg-bg p-2 font-mono text-xs\" />
                  <Button onClick={publish}><Send className=\"h-4 w-4\" /> Publish</Button>
                  {result && <pre className=\"max-h-40 overflow-auto rounded-lg bg-slate-900 p-2 text-[11px] text-slate-100\">{result}</pre>}
                </div>
              </Card>""");
  }

  // ── templates ─────────────────────────────────────────────────────────────

  private static final String PACKAGE_JSON = """
      {
        "name": "%ID%-ui",
        "private": true,
        "version": "0.1.0",
        "type": "module",
        "scripts": { "dev": "vite", "build": "tsc && vite build", "preview": "vite preview" },
        "dependencies": { "react": "^19.0.0", "react-dom": "^19.0.0", "lucide-react": "^0.400.0" },
        "devDependencies": {
          "@types/react": "^19.0.0", "@types/react-dom": "^19.0.0", "@vitejs/plugin-react": "^4.3.4",
          "@tailwindcss/vite": "^4.0.0", "tailwindcss": "^4.0.0",
          "typescript": "^5.6.0", "vite": "^6.0.0"
        }
      }
      """;

  /**
   * jsx "react-jsx" lets screens omit a React import, and strict mode is the "MUST compile under
   * strict TS" the prompt demands; noEmit holds because the build runs tsc only for type checking
   * before vite build.
   */
  private static final String TSCONFIG = """
      {
        "compilerOptions": {
          "target": "ES2022", "useDefineForClassFields": true, "lib": ["ES2022", "DOM", "DOM.Iterable"],
          "module": "ESNext", "skipLibCheck": true, "moduleResolution": "bundler", "resolveJsonModule": true,
          "isolatedModules": true, "noEmit": true, "jsx": "react-jsx", "strict": true
        },
        "include": ["src"]
      }
      """;

  /**
   * The dev server forwards /api to VITE_PULSE_URL or a fixed local default, so a client with an
   * empty baseUrl still reaches the backend through the proxy.
   */
  private static final String VITE_CONFIG = """
      import { defineConfig } from 'vite';
      import react from '@vitejs/plugin-react';
      import tailwindcss from '@tailwindcss/vite';
      export default defineConfig({
        plugins: [react(), tailwindcss()],
        server: { port: 5174, proxy: { '/api': { target: process.env.VITE_PULSE_URL || 'http://localhost:9090', changeOrigin: true } } },
      });
      """;

  /**
   * The root div and the /src/main.tsx script tag are what MAIN_TSX relies on; %ID% sets the page
   * title.
   */
  private static final String INDEX_HTML = """
      <!doctype html>
      <html lang="en">
        <head><meta charset="UTF-8" /><meta name="viewport" content="width=device-width, initial-scale=1.0" /><title>%ID%</title></head>
        <body><div id="root"></div><script type="module" src="/src/main.tsx"></script></body>
      </html>
      """;

  /**
   * The non-null assertion on the root element holds only while INDEX_HTML keeps its div with id
   * "root". In development, StrictMode runs effects twice, so the screen's initial load can fire
   * twice.
   */
  private static final String MAIN_TSX = """
      import { StrictMode } from 'react';
      import { createRoot } from 'react-dom/client';
      import './index.css';
      import App from './App';
      createRoot(document.getElementById('root')!).render(<StrictMode><App /></StrictMode>);
      """;

  // Tailwind v4 CSS-first theme — the white-label brand tokens.
  private static final String INDEX_CSS = """
      @import "tailwindcss";

      /* White-label theme tokens (Tailwind v4 @theme → bg-brand / text-ink / bg-surface / …).
         Re-skin instantly by overriding --color-brand at runtime. */
      @theme {
        --color-brand: #1e3a8a;
        --color-brand-fg: #ffffff;
        --color-bg: #f1f5f9;
        --color-surface: #ffffff;
        --color-ink: #0f172a;
        --color-muted: #64748b;
        --color-border: #e2e8f0;
      }
      html, body, #root { height: 100%; }
      body { margin: 0; background: var(--color-bg); color: var(--color-ink);
        font-family: ui-sans-serif, system-ui, -apple-system, 'Segoe UI', Roboto, sans-serif; }
      """;

  /**
   * Falsy parts are dropped, so conditional classes can be passed as cond && 'x' without adding
   * "false" to the class list.
   */
  private static final String CN_TS = """
      export function cn(...parts: Array<string | false | null | undefined>): string {
        return parts.filter(Boolean).join(' ');
      }
      """;

  /**
   * token() checks VITE_PULSE_TOKEN first, then the state.token field of the JSON stored under
   * 'pulse-auth' in localStorage, and otherwise returns undefined. A storage or parse error is
   * swallowed. An empty baseUrl() makes requests relative to the page origin.
   */
  private static final String SESSION_TS = """
      export function baseUrl(): string { return (import.meta.env.VITE_PULSE_URL as string) || ''; }
      export function token(): string | undefined {
        const env = import.meta.env.VITE_PULSE_TOKEN as string | undefined;
        if (env) return env;
        try { const raw = localStorage.getItem('pulse-auth'); if (raw) return JSON.parse(raw)?.state?.token ?? undefined; } catch { /* ignore */ }
        return undefined;
      }
      """;

  // shadcn-style components, written to Tailwind v4 @theme tokens (bg-brand,
  // text-ink, bg-surface, text-muted, border-border, …) so a brand swap
  // re-skins everything by editing the --color-* vars in src/index.css.
  private static final String UI_TSX = """
      import type { ReactNode } from 'react';
      import { cn } from '../lib/cn';

      export function Shell({ title, subtitle, children }: { title: string; subtitle?: string; children: ReactNode }) {
        return (
          <div className="min-h-screen">
            <header className="border-b border-border bg-surface/80 backdrop-blur sticky top-0 z-10">
              <div className="mx-auto max-w-6xl px-6 py-4 flex items-center gap-3">
                <div className="h-8 w-8 rounded-lg bg-brand" />
                <div>
                  <h1 className="text-lg font-semibold leading-tight">{title}</h1>
                  {subtitle && <p className="text-xs text-muted">{subtitle}</p>}
                </div>
              </div>
            </header>
            <main className="mx-auto max-w-6xl px-6 py-6 space-y-6">{children}</main>
          </div>
        );
      }

      export function Card({ className, children }: { className?: string; children: ReactNode }) {
        return <div className={cn('rounded-xl border border-border bg-surface shadow-sm', className)}>{children}</div>;
      }
      export function CardHeader({ title, action }: { title: ReactNode; action?: ReactNode }) {
        return <div className="flex items-center justify-between border-b border-border px-5 py-3">
          <h3 className="text-sm font-semibold">{title}</h3>{action}</div>;
      }
      export function Stat({ label, value, hint }: { label: string; value: ReactNode; hint?: ReactNode }) {
        return <Card className="p-5"><div className="text-[11px] font-medium uppercase tracking-wide text-muted">{label}</div>
          <div className="mt-2 text-3xl font-semibold tabular-nums">{value}</div>
          {hint && <div className="mt-1 text-xs text-muted">{hint}</div>}</Card>;
      }
      export function Button({ children, onClick, variant = 'primary', disabled }:
          { children: ReactNode; onClick?: () => void; variant?: 'primary' | 'ghost'; disabled?: boolean }) {
        return <button type="button" onClick={onClick} disabled={disabled}
          className={cn('inline-flex items-center gap-1.5 rounded-lg px-3 py-1.5 text-sm font-medium transition disabled:opacity-50',
            variant === 'primary' ? 'bg-brand text-brand-fg hover:opacity-90' : 'border border-border hover:bg-bg')}>{children}</button>;
      }
      const TONES: Array<[RegExp, string]> = [
        [/(high|urgent|critical|p1|down|fail|error|risk-high)/i, 'bg-rose-100 text-rose-700'],
        [/(medium|p2|warn|slow|pending|risk-medium)/i, 'bg-amber-100 text-amber-700'],
        [/(low|done|won|ok|resolved|risk-low)/i, 'bg-emerald-100 text-emerald-700'],
        [/(new|open|todo)/i, 'bg-sky-100 text-sky-700'],
      ];
      export function Badge({ children }: { children: ReactNode }) {
        const t = String(children).toLowerCase();
        const tone = TONES.find(([re]) => re.test(t))?.[1] ?? 'bg-slate-100 text-slate-600';
        return <span className={cn('inline-block rounded-full px-2 py-0.5 text-[11px] font-medium', tone)}>{children}</span>;
      }
      const BADGE_KEYS = /^(priority|status|stage|state|tier|severity|level|sentiment|category|risk)$/i;
      export function DataTable({ rows }: { rows: Array<{ id: string; doc?: Record<string, unknown> }> }) {
        const cols: string[] = [];
        for (const r of rows) for (const k of Object.keys(r.doc ?? {})) if (!cols.includes(k)) cols.push(k);
        if (rows.length === 0) return <div className="px-5 py-6 text-sm text-muted">No records yet.</div>;
        return <div className="overflow-auto"><table className="w-full text-left text-sm">
          <thead><tr className="border-b border-border text-[11px] uppercase tracking-wide text-muted">
            <th className="px-5 py-2 font-medium">id</th>{cols.map((c) => <th key={c} className="px-5 py-2 font-medium">{c}</th>)}</tr></thead>
          <tbody>{rows.map((r) => <tr key={r.id} className="border-b border-border/60 hover:bg-bg">
            <td className="px-5 py-2 font-mono text-xs text-muted">{r.id}</td>
            {cols.map((c) => { const v = (r.doc ?? {})[c];
              return <td key={c} className="px-5 py-2">{v == null ? '—'
                : BADGE_KEYS.test(c) ? <Badge>{String(v)}</Badge>
                : typeof v === 'object' ? <code className="text-[11px] text-muted">{JSON.stringify(v)}</code> : String(v)}</td>; })}
          </tr>)}</tbody></table></div>;
      }
      """;

  /**
   * The screen loads DATA_ROUTE on mount and again on Refresh, and publish parses the textarea as
   * JSON before POSTing it. Either route constant left empty turns its handler into a no-op.
   * Inside the Java text block, \\n becomes \n, so the generated TS gets an escape sequence in its
   * string literal rather than a raw line break.
   */
  private static final String DETERMINISTIC_SCREEN = """
      import { useEffect, useMemo, useState } from 'react';
      import { RefreshCw, Send } from 'lucide-react';
      import { %CLS% } from './api/client';
      import { baseUrl, token } from './api/session';
      import { Shell, Card, CardHeader, Stat, Button, DataTable } from './components/ui';

      const client = new %CLS%({ baseUrl: baseUrl(), token: token() });
      const DATA_ROUTE = '%DATA%';
      const PIPELINE_ROUTE = '%PIPE%';

      interface Row { id: string; doc?: Record<string, unknown> }

      export default function App() {
        const [rows, setRows] = useState<Row[]>([]);
        const [busy, setBusy] = useState(false);
        const [body, setBody] = useState('{\\n  \\n}');
        const [result, setResult] = useState('');
        const [error, setError] = useState('');

        function load() {
          if (!DATA_ROUTE) return;
          setBusy(true); setError('');
          client.request<{ records?: Row[] }>('GET', DATA_ROUTE)
            .then((r) => setRows(r.records ?? []))
            .catch((e) => setError(e instanceof Error ? e.message : String(e)))
            .finally(() => setBusy(false));
        }
        useEffect(load, []);

        const columns = useMemo(() => {
          const set: Record<string, number> = {};
          for (const r of rows) for (const v of Object.values(r.doc ?? {})) void v;
          for (const r of rows) for (const k of Object.keys(r.doc ?? {})) set[k] = 1;
          return Object.keys(set);
        }, [rows]);

        async function publish() {
          if (!PIPELINE_ROUTE) return;
          setResult(''); setError('');
          let parsed: unknown;
          try { parsed = JSON.parse(body); } catch { setError('Body is not valid JSON'); return; }
          try { setResult(JSON.stringify(await client.request('POST', PIPELINE_ROUTE, parsed), null, 2)); }
          catch (e) { setError(e instanceof Error ? e.message : String(e)); }
        }

        return (
          <Shell title="%ID%" subtitle="Bespoke UI — scaffolded by `pulse app scaffold-ui`. Customise me.">
            <div className="grid grid-cols-1 gap-4 sm:grid-cols-3">
              <Stat label="Records" value={rows.length} hint={DATA_ROUTE || 'no data route'} />
              <Stat label="Columns" value={columns.length} hint="fields" />
              <Stat label="API" value="live" hint={baseUrl() || 'proxy /api'} />
            </div>
            {error && <div className="rounded-lg border border-rose-200 bg-rose-50 px-4 py-2 text-sm text-rose-700">{error}</div>}
            <Card>
              <CardHeader title="Records" action={<Button variant="ghost" onClick={load}><RefreshCw className="h-4 w-4" /> Refresh</Button>} />
              {busy && rows.length === 0 ? <div className="px-5 py-6 text-sm text-muted">Loading…</div> : <DataTable rows={rows} />}
            </Card>
            %PIPEBLOCK%
          </Shell>
        );
      }
      """;

  /**
   * Every %ID% is replaced in generate; the run instructions are fixed text and do not depend on
   * the chosen screen.
   */
  private static final String README = """
      # %ID% — bespoke UI

      A production-grade React + Vite + Tailwind frontend for the **%ID%** app, with a
      shadcn-style component kit (`src/components/ui.tsx`) and the app's typed client
      (`src/api/client.ts`). Scaffolded by `pulse app scaffold-ui` (deterministic) or
      `pulse app gen-ui --prompt "…"` (LLM-authored screen).

      ```
      npm install
      VITE_PULSE_URL=http://localhost:9090 npm run dev
      ```

      Log in once via the Pulse UI (so the JWT is in localStorage), or set `VITE_PULSE_TOKEN`.
      Re-skin instantly by changing the `--brand` HSL token in `src/index.css`.
      """;
}

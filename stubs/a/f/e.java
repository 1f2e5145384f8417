package a.f;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Room runtime's InvalidationTracker (obfuscated name kept). Nothing in the
 * project observes table changes, so it tracks nothing.
 */
public class e {
    public e(g database, Map<String, String> shadowTablesMap,
             Map<String, Set<String>> viewTables, String... tableNames) {
    }
}

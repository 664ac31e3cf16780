/*
 * Tests that a menu manager loaded from a menu file hides a separator, and then its menu, as the
 * actions behind its entries are removed. A MenuManager subclass keeps one shared set of shown
 * entries. Adding an entry to any menu puts it in the set, removing takes it out, and every
 * visibility query checks membership. The test writes the menu file into a temporary folder that
 * the application uses as its etc directory, loads it, and adds visible actions so their entries
 * are shown.
 */
package egr.eai.fw.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.fw.Action;
import egr.eai.types.Version;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A menu loaded from etc/menu.xml shows the entries whose actions are visible, the separators
 * between them and the menus that hold any of them. Here an entry is shown while it is in the set
 * of shown entries.
 */
class MenuManagerTest {

    /**
     * JUnit makes a fresh folder for each test; it serves as both the application root and its etc
     * directory.
     */
    @TempDir
    Path root;

    /**
     * Removing the actions of a menu one by one hides the separator once nothing follows it, and
     * then the menu itself once it is empty.
     */
    @Test
    void removingActionsHidesSeparatorsAndTheEmptyMenu() throws Exception {
        // One menu bar "main" holds the menu "file" with open, a separator and save, so the
        // separator is entry 1 of the menu.
        Files.writeString(root.resolve("menu.xml"), "<menus><menuBar key=\"main\"><menu key=\"file\">"
                + "<entry key=\"open\"/><separator/><entry key=\"save\"/></menu></menuBar></menus>");
        Application app = newApplication();
        Menus menus = new Menus(app);
        menus.loadMenuFile();
        Action open = visibleAction(app, "open");
        Action save = visibleAction(app, "save");
        // Adding the visible actions puts their entries, and with them the separator and the menu,
        // into the shown set, as the assertion below checks.
        menus.addAction(open);
        menus.addAction(save);
        // bar is the MenuBar built by the overridden newMenuBar, and findEntry looks the menu up
        // by its key.
        MenuManager.MenuContainer file = (MenuManager.MenuContainer) menus.bar.findEntry("file");
        MenuManager.MenuEntry separator = file.getEntries().get(1);
        assertTrue(file.isVisible() && separator.isVisible());

        ((MenuManager.MenuActionEntry) file.findEntry("save")).removeAction(save);
        // With save gone the separator has nothing after it, while open still keeps the menu
        // shown.
        assertFalse(separator.isVisible());
        assertTrue(file.isVisible());

        ((MenuManager.MenuActionEntry) file.findEntry("open")).removeAction(open);
        // With open gone too the menu holds no shown entry, so its parent takes it out of the set.
        assertFalse(file.isVisible());
    }

    /**
     * An application whose etc directory is the test's folder. Its default currency comes from the
     * default locale, which names a country where the server runs, as its start scripts set one.
     */
    private Application newApplication() {
        // The US locale is set only around the constructor, and the finally block restores the old
        // one even if construction throws.
        java.util.Locale old = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.US);
        try {
            // Overriding getEtcDir points the menu loader at the file written into root.
            return new Application(root, "egr", "test", new Version(1, 0)) {
                @Override
                public Path getEtcDir() {
                    return root;
                }
            };
        }
        finally {
            java.util.Locale.setDefault(old);
        }
    }

    private static Action visibleAction(Application app, String key) {
        // The empty anonymous subclass is enough here, and setVisible makes the entry count as one
        // whose action is visible.
        Action action = new Action(app, key) {};
        action.setVisible(true);
        return action;
    }

    private static class Menus extends MenuManager {
        /**
         * The bar, all nested menus and their entries share this set, so visibility is membership
         * whichever container added the entry.
         */
        final Set<MenuEntry> shown = new HashSet<>();
        MenuBar bar;

        Menus(Application app) {
            super(app);
        }

        @Override
        protected MenuBar newMenuBar() {
            bar = new MenuBar(null) {
                @Override
                public boolean isVisible() {
                    // The bar reports itself as always visible, so only menus and entries change
                    // visibility.
                    return true;
                }

                @Override
                public boolean isVisible(MenuEntry entry) {
                    return shown.contains(entry);
                }

                @Override
                protected void addToMenu(MenuEntry entry, MenuEntry before) {
                    shown.add(entry);
                }

                @Override
                protected void removeFromMenu(MenuEntry entry) {
                    shown.remove(entry);
                }

                @Override
                protected Menu newMenu() {
                    return newShownMenu(this);
                }
            };
            return bar;
        }

        /**
         * A menu checks its own membership, so it hides exactly when its parent's removeFromMenu
         * drops it.
         */
        private Menu newShownMenu(MenuContainer parent) {
            return new Menu(parent) {
                @Override
                public boolean isVisible() {
                    return shown.contains(this);
                }

                @Override
                public boolean isVisible(MenuEntry entry) {
                    return shown.contains(entry);
                }

                @Override
                protected void addToMenu(MenuEntry entry, MenuEntry before) {
                    shown.add(entry);
                }

                @Override
                protected void removeFromMenu(MenuEntry entry) {
                    shown.remove(entry);
                }

                @Override
                protected MenuActionEntry newActionEntry() {
                    return new MenuActionEntry(this) {
                        @Override
                        public boolean isVisible() {
                            return shown.contains(this);
                        }
                    };
                }

                @Override
                protected MenuSeparator newSeparator() {
                    return new MenuSeparator(this) {
                        @Override
                        public boolean isVisible() {
                            return shown.contains(this);
                        }
                    };
                }

                @Override
                protected Menu newMenu() {
                    // Submenus are built by the same method, so nesting at any depth shares the
                    // one set.
                    return newShownMenu(this);
                }
            };
        }
    }
}

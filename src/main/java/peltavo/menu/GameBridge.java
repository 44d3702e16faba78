/*
 * Looks up a fixed set of classes, fields and methods in the game jar's class loader through
 * reflection, once and lazily. Static helpers then read and change the game's current screen, menu
 * entries, popup and caption text, sound flag and queued events. init() fills every static handle
 * and sets ready; if any lookup throws, it sets failed instead and never retries. Each helper
 * either calls available() first or catches Throwable, so a missing member or a screen of the
 * wrong type yields a default such as null, -1, 0 or an empty array rather than an exception. Menu
 * helpers take the object returned by currentMenu() and read its item Vector, each entry's current
 * option and that option's text block.
 */
package peltavo.menu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Reflective bridge into the game jar's own {@code l} (game class),
 * {@code f} (main menu) and {@code b} (string resources) classes.
 */
public final class GameBridge {

/**
 * Sound id that setSoundEnabled() plays, with -1 as the second argument, after the sounds are
 * reloaded.
 */
private static final int MENU_SOUND_ID = 28;

/**
 * Both flags stay false until the first init(); afterwards exactly one is true, and init() returns
 * early once either is set, so a failed lookup is never retried.
 */
private static boolean ready;
private static boolean failed;

private static Class<?> menuCls;
private static Class<?> levelCls;
private static Class<?> cutsceneCls;
private static Class<?> popupCls;
private static Class<?> overlayCls;
private static Field fOverlayEvent;
private static Field fOverlayRedraw;
private static Field fPendingScreen;
private static Method mGetCurrentScreen;
private static Method mEnqueue;
private static Method mShow;
private static Method mExit;
private static Method mLoad;
private static Method mGetText;
private static Method mSetSound;
private static Method mLoadSounds;
private static Method mPlaySound;
private static Field fController;
private static Method mSetSelected;
private static Field fMenuId;
private static Field fCanContinue;
private static Field fSoundEnabled;
private static Field fMenuItems;
private static Field fMenuTitle;
private static Field fMenuSelected;
private static Field fMenuSoftLabels;
private static Field fItemOptions;
private static Field fItemIndex;
private static Field fItemEnabled;
private static Field fItemType;
private static Field fPopupUnder;
private static Field fPopupBlocks;
private static Field fTextIcons;
private static Field fCaptionTop;
private static Field fCaptionShown;
private static Field fCaptionTexts;
private static Field fCaptionIndex;
private static Field fTextLines;
private static Field fTextFont;
private static Field fTextHeight;
private static Field fMenuScroll;
private static Field fMenuViewTop;
private static Field fMenuViewHeight;
private static Field fMenuTitleTop;

private GameBridge() {
}

/**
 * Synchronized, and available() always goes through it, so a caller that sees ready as true also
 * sees every handle filled.
 */
static synchronized void init() {
    if (ready || failed) {
        return;
    }
    try {
        Class<?> appCls = Class.forName("l", true, GameJar.loader());
        menuCls = Class.forName("f", true, GameJar.loader());
        // These four classes are loaded without running their static initializers, because the
        // bridge only uses them for isInstance checks and field lookups.
        levelCls = Class.forName("i", false, GameJar.loader());
        cutsceneCls = Class.forName("p", false, GameJar.loader());
        popupCls = Class.forName("o", false, GameJar.loader());
        overlayCls = Class.forName("a", false, GameJar.loader());
        /* overlay event, -1 = no event */
        fOverlayEvent = findField(overlayCls, "a", Integer.TYPE);
        fOverlayEvent.setAccessible(true);
        /* overlay redraw flag, see keepOverlay() */
        fOverlayRedraw = findField(overlayCls, "b", Boolean.TYPE);
        fOverlayRedraw.setAccessible(true);
        Class<?> screenCls = Class.forName("r", true, GameJar.loader());
        /* the screen queued to be shown next */
        fPendingScreen = findField(appCls, "b", screenCls);
        fPendingScreen.setAccessible(true);
        Class<?> resCls = Class.forName("b", true, GameJar.loader());
        Class<?> gcCls = Class.forName("q", true, GameJar.loader());
        Class<?> soundCls = Class.forName("k", true, GameJar.loader());
        Class<?> itemCls = Class.forName("h", true, GameJar.loader());
        Class<?> textCls = Class.forName("d", true, GameJar.loader());

        // This overload and mExit differ only in return type, which getDeclaredMethod can't tell
        // apart, so findMethod() also matches on the return type.
        mGetCurrentScreen = findMethod(appCls, "a", new Class<?>[0], screenCls, true);
        // getDeclaredMethod is enough here because these two overloads of "a" already differ by
        // their parameter lists.
        mEnqueue = appCls.getDeclaredMethod("a", new Class<?>[]{Integer.TYPE, Object.class});
        mShow = appCls.getDeclaredMethod("a", new Class<?>[]{screenCls});
        mExit = findMethod(appCls, "a", new Class<?>[0], Void.TYPE, true);
        mLoad = findMethod(menuCls, "a", new Class<?>[]{Integer.TYPE}, menuCls, true);
        mGetText = findMethod(resCls, "a", new Class<?>[]{Integer.TYPE}, String.class, true);
        mSetSound = findMethod(soundCls, "a", new Class<?>[]{Boolean.TYPE}, Void.TYPE, true);
        mPlaySound = findMethod(soundCls, "a", new Class<?>[]{Integer.TYPE, Integer.TYPE}, Void.TYPE, true);
        /* non-static: needs the controller instance, see setSoundEnabled() */
        mLoadSounds = findMethod(gcCls, "c", new Class<?>[0], Void.TYPE, false);
        // Static field read with get(null) in setSoundEnabled(); its type gcCls picks it out among
        // the fields named "a" in menuCls.
        fController = findField(menuCls, "a", gcCls);
        mSetSelected = findMethod(menuCls, "b", new Class<?>[]{Integer.TYPE}, Void.TYPE, false);
        // Name-only lookup, used where no other field shares the name; a missing name throws
        // NoSuchFieldException, which the catch turns into failed.
        fMenuId = menuCls.getDeclaredField("f");
        fCanContinue = findField(gcCls, "d", Boolean.TYPE);
        fSoundEnabled = findField(soundCls, "a", Boolean.TYPE);

        // Several fields of menuCls and itemCls share the name "a" and differ only in type, so
        // each one is matched by its exact type.
        fMenuItems = findField(menuCls, "a", Vector.class);
        fMenuTitle = findField(menuCls, "a", String.class);
        fMenuSelected = menuCls.getDeclaredField("g");
        fMenuSoftLabels = findField(menuCls, "b", String[].class);
        // The element type is a class from the jar, so the field is matched by its component type
        // rather than by an array class literal.
        fItemOptions = findArrayField(itemCls, "a", textCls);
        fItemIndex = findField(itemCls, "a", Integer.TYPE);
        fItemEnabled = findField(itemCls, "a", Boolean.TYPE);
        fItemType = findField(itemCls, "a", Byte.TYPE);
        /* the screen drawn underneath a popup */
        fPopupUnder = findField(popupCls, "a", screenCls);
        /* the popup's visible text blocks */
        fPopupBlocks = findArrayField(popupCls, "a", textCls);
        fTextIcons = findField(textCls, "a", int[].class);
        fPopupUnder.setAccessible(true);
        fPopupBlocks.setAccessible(true);
        fTextIcons.setAccessible(true);
        /* cutscene caption: e = top y, d = shown, n = string ids,
         * w = index of the current entry in n */
        fCaptionTop = findField(cutsceneCls, "e", Integer.TYPE);
        fCaptionShown = findField(cutsceneCls, "d", Boolean.TYPE);
        fCaptionTexts = findField(cutsceneCls, "n", int[].class);
        fCaptionIndex = findField(cutsceneCls, "w", Integer.TYPE);
        for (Field f : new Field[]{fCaptionTop, fCaptionShown, fCaptionTexts, fCaptionIndex}) {
            f.setAccessible(true);
        }
        fTextLines = findField(textCls, "a", String[].class);
        fTextFont = findField(textCls, "a", Font.class);
        fTextHeight = textCls.getDeclaredField("e");
        fMenuScroll = menuCls.getDeclaredField("p");
        fMenuViewTop = menuCls.getDeclaredField("t");
        fMenuViewHeight = menuCls.getDeclaredField("v");
        fMenuTitleTop = menuCls.getDeclaredField("r");

        // Handles not listed in these two loops are made accessible at their own lookup, or, for
        // mLoadSounds, mPlaySound and fController, inside setSoundEnabled().
        for (Method m : new Method[]{mGetCurrentScreen, mEnqueue, mShow, mExit, mLoad,
                mGetText, mSetSound, mSetSelected}) {
            m.setAccessible(true);
        }
        for (Field f : new Field[]{fMenuId, fCanContinue, fSoundEnabled,
                fMenuItems, fMenuTitle, fMenuSelected, fMenuSoftLabels,
                fItemOptions, fItemIndex, fItemEnabled, fItemType,
                fTextLines, fTextFont, fTextHeight, fMenuScroll,
                fMenuViewTop, fMenuViewHeight, fMenuTitleTop}) {
            f.setAccessible(true);
        }
        ready = true;
    } catch (Throwable e) {
        failed = true;
    }
}

static boolean available() {
    init();
    return ready;
}

/**
 * Returns the id field of the current screen only when that screen is a menuCls instance;
 * otherwise, when the bridge isn't ready, or when reflection throws, the result is -1.
 */
static int currentMenuId() {
    if (!available()) {
        return -1;
    }
    try {
        Object screen = mGetCurrentScreen.invoke(null);
        if (screen != null && menuCls.isInstance(screen)) {
            return fMenuId.getInt(screen);
        }
    } catch (Throwable e) {
        /* falls through */
    }
    return -1;
}

/** true while the current screen is a level */
public static boolean inLevel() {
    return currentScreenIs(levelCls);
}

/** true while the current screen is a cutscene */
public static boolean inCutscene() {
    return currentScreenIs(cutsceneCls);
}

/**
 * True for any overlayCls screen, whether or not an event is set; inDialog() also requires the
 * event field to differ from -1.
 */
public static boolean inOverlay() {
    return currentScreenIs(overlayCls);
}

static boolean inPopup() {
    return currentScreenIs(popupCls);
}

/** returns the level screen behind the current popup, or null */
public static Object popupLevel() {
    // Both checks are needed: the current screen must be a popupCls instance, and the screen
    // stored under it must be a levelCls instance, or the result is null.
    if (!available()) {
        return null;
    }
    try {
        Object screen = mGetCurrentScreen.invoke(null);
        if (screen == null || !popupCls.isInstance(screen)) {
            return null;
        }
        Object under = fPopupUnder.get(screen);
        return under != null && levelCls.isInstance(under) ? under : null;
    } catch (Throwable t) {
        return null;
    }
}

/** the popup's visible text lines, all blocks in order */
static String[] popupLines() {
    // No available() check here: with no handles, or a current screen that isn't a popup, the
    // reflective calls throw and the catch returns EMPTY_LINES. Blocks whose line array is null
    // are skipped, so blocks of 2, null and 1 lines give 3 strings.
    try {
        Object screen = mGetCurrentScreen.invoke(null);
        Object[] blocks = (Object[]) fPopupBlocks.get(screen);
        List<String> out = new ArrayList<String>();
        for (Object block : blocks) {
            String[] lines = (String[]) fTextLines.get(block);
            if (lines != null) {
                out.addAll(Arrays.asList(lines));
            }
        }
        return out.toArray(new String[0]);
    } catch (Throwable t) {
        return EMPTY_LINES;
    }
}

/** first icon of the popup's first block, or -1 */
static int popupPortrait() {
    try {
        // An empty block array, or a first block with a null or empty icon array, gives -1 without
        // throwing.
        Object[] blocks = (Object[]) fPopupBlocks.get(mGetCurrentScreen.invoke(null));
        int[] icons = blocks.length > 0 ? (int[]) fTextIcons.get(blocks[0]) : null;
        return icons != null && icons.length > 0 ? icons[0] : -1;
    } catch (Throwable t) {
        return -1;
    }
}

static int captionTop() {
    try {
        // When the current screen is not a cutsceneCls instance, getInt throws and the result is
        // -1.
        return fCaptionTop.getInt(mGetCurrentScreen.invoke(null));
    } catch (Throwable t) {
        return -1;
    }
}

/** the current caption line's text, or null while no caption is shown */
static String caption() {
    // Returns null unless the caption flag is set and the stored index lies inside the id array;
    // for example, with 3 ids and index 3 the result is null. text() itself can also return null.
    try {
        Object scene = mGetCurrentScreen.invoke(null);
        if (!fCaptionShown.getBoolean(scene)) {
            return null;
        }
        int[] texts = (int[]) fCaptionTexts.get(scene);
        int index = fCaptionIndex.getInt(scene);
        if (texts == null || index < 0 || index >= texts.length) {
            return null;
        }
        return text(texts[index]);
    } catch (Throwable t) {
        return null;
    }
}

/** true while a cutscene is queued to start as the next screen */
static boolean pendingCutscene() {
    // Reads the static queued-screen field instead of the current screen, so it is true before the
    // cutscene is shown; an empty queue gives false.
    if (!available()) {
        return false;
    }
    try {
        Object screen = fPendingScreen.get(null);
        return screen != null && cutsceneCls.isInstance(screen);
    } catch (Throwable t) {
        return false;
    }
}

/** true while the current screen is an overlay with an event set */
static boolean inDialog() {
    if (!available()) {
        return false;
    }
    try {
        Object screen = mGetCurrentScreen.invoke(null);
        return screen != null && overlayCls.isInstance(screen)
                && fOverlayEvent.getInt(screen) != -1;
    } catch (Throwable t) {
        return false;
    }
}

private static boolean currentScreenIs(Class<?> type) {
    if (!available()) {
        return false;
    }
    try {
        Object screen = mGetCurrentScreen.invoke(null);
        return screen != null && type.isInstance(screen);
    } catch (Throwable t) {
        return false;
    }
}

/** sets the overlay's redraw flag for the current frame — see fOverlayRedraw */
public static void keepOverlay() {
    // Does nothing unless the current screen is an overlayCls instance; every failure is
    // swallowed, so a caller cannot tell whether the flag was set.
    if (!available()) {
        return;
    }
    try {
        Object screen = mGetCurrentScreen.invoke(null);
        if (screen != null && overlayCls.isInstance(screen)) {
            fOverlayRedraw.setBoolean(screen, true);
        }
    } catch (Throwable t) {
    }
}

/** Reads the game's own sound flag. */
static boolean soundEnabled() {
    if (!available()) {
        return false;
    }
    try {
        return fSoundEnabled.getBoolean(null);
    } catch (Throwable t) {
        return false;
    }
}

/** Sets the game's sound flag, then reloads the sounds through the
 * controller and plays the menu sound. */
static void setSoundEnabled(boolean enabled) {
    // The steps run in order inside one try: if the flag update or a lookup throws, the reload and
    // the sound are skipped. mLoadSounds is an instance method, so it is invoked on the object
    // read from the static controller field.
    if (!available()) {
        return;
    }
    try {
        mSetSound.invoke(null, enabled);
        mLoadSounds.setAccessible(true);
        mPlaySound.setAccessible(true);
        fController.setAccessible(true);
        Object controller = fController.get(null);
        mLoadSounds.invoke(controller);
        mPlaySound.invoke(null, MENU_SOUND_ID, -1);
    } catch (Throwable e) {
    }
}

/** true if the game allows continuing, or a level is queued as the next screen */
static boolean canContinue() {
    if (!available()) {
        return false;
    }
    try {
        // isInstance(null) is false, so an empty queued-screen field does not count as a queued
        // level.
        return fCanContinue.getBoolean(null) || levelCls.isInstance(fPendingScreen.get(null));
    } catch (Throwable t) {
        return false;
    }
}

/** string id -> text; returns null if resolution fails */
static String text(int id) {
    if (!available()) {
        return null;
    }
    try {
        // Returns null both on reflective failure and whenever the game's lookup itself returns
        // null.
        return (String) mGetText.invoke(null, id);
    } catch (Throwable t) {
        return null;
    }
}

/** enqueues an event code to the game */
static void enqueueEvent(int event) {
    if (!available()) {
        return;
    }
    try {
        // Only the event code is passed; the second argument of the game's method is always null
        // here.
        mEnqueue.invoke(null, event, null);
    } catch (Throwable t) {
    }
}

/** loads the menu with the given id and shows it */
static void openMenu(int menuId) {
    if (!available()) {
        return;
    }
    try {
        // mLoad returns a menuCls instance for the id; a null result or an exception means nothing
        // is shown.
        Object menu = mLoad.invoke(null, menuId);
        if (menu != null) {
            mShow.invoke(null, menu);
        }
    } catch (Throwable t) {
    }
}

/** The game's current screen, but only if it's our f screen, null otherwise. */
static Object currentMenu() {
    if (!available()) {
        return null;
    }
    try {
        Object screen = mGetCurrentScreen.invoke(null);
        return screen != null && menuCls.isInstance(screen) ? screen : null;
    } catch (Throwable t) {
        return null;
    }
}

/**
 * This and the menu helpers below skip available(); they rely on a menu from currentMenu(), which
 * is null when the bridge isn't ready, and a null menu makes the read throw into the fallback.
 */
static String menuTitle(Object menu) {
    try {
        return (String) fMenuTitle.get(menu);
    } catch (Throwable t) {
        return null;
    }
}

static int menuSelected(Object menu) {
    try {
        return fMenuSelected.getInt(menu);
    } catch (Throwable t) {
        return 0;
    }
}

static int menuItemCount(Object menu) {
    try {
        return ((Vector) fMenuItems.get(menu)).size();
    } catch (Throwable t) {
        return 0;
    }
}

/** text + font of one menu entry (current option selection only). */
private static final String[] EMPTY_LINES = new String[0];

/**
 * An entry's option index outside its option array falls back to option 0; for example, index 5
 * with 3 options reads option 0. A menu index outside the item Vector throws and returns
 * EMPTY_LINES.
 */
static String[] menuItemLines(Object menu, int index) {
    try {
        Object item = ((Vector) fMenuItems.get(menu)).elementAt(index);
        Object[] options = (Object[]) fItemOptions.get(item);
        int optIndex = fItemIndex.getInt(item);
        if (optIndex < 0 || optIndex >= options.length) {
            optIndex = 0;
        }
        String[] lines = (String[]) fTextLines.get(options[optIndex]);
        return lines != null ? lines : EMPTY_LINES;
    } catch (Throwable t) {
        return EMPTY_LINES;
    }
}

/**
 * Uses the same option choice as menuItemLines(), so the font matches the lines returned for that
 * entry.
 */
static Font menuItemFont(Object menu, int index) {
    try {
        Object item = ((Vector) fMenuItems.get(menu)).elementAt(index);
        Object[] options = (Object[]) fItemOptions.get(item);
        int optIndex = fItemIndex.getInt(item);
        if (optIndex < 0 || optIndex >= options.length) {
            optIndex = 0;
        }
        return (Font) fTextFont.get(options[optIndex]);
    } catch (Throwable t) {
        return null;
    }
}

/**
 * Unreadable entries count as enabled.
 */
static boolean menuItemEnabled(Object menu, int index) {
    try {
        Object item = ((Vector) fMenuItems.get(menu)).elementAt(index);
        return fItemEnabled.getBoolean(item);
    } catch (Throwable t) {
        return true;
    }
}

/** the game's own item type byte, 1 if unreadable */
static int menuItemType(Object menu, int index) {
    // The byte is widened with its sign kept, so a stored 0xFF is returned as -1.
    try {
        Object item = ((Vector) fMenuItems.get(menu)).elementAt(index);
        return fItemType.getByte(item);
    } catch (Throwable t) {
        return 1;
    }
}

/**
 * Top is written before height; if the first write throws, height is left unchanged.
 */
static void setMenuView(Object menu, int top, int height) {
    try {
        fMenuViewTop.setInt(menu, top);
        fMenuViewHeight.setInt(menu, height);
    } catch (Throwable t) {
    }
}

/** height of the entry's current option text plus 4 pixels of spacing */
static int menuItemHeight(Object menu, int index) {
    // Same option choice as menuItemLines(); for example, a text height of 16 gives 20. Failure
    // gives 0.
    try {
        Object item = ((Vector) fMenuItems.get(menu)).elementAt(index);
        Object[] options = (Object[]) fItemOptions.get(item);
        int optIndex = fItemIndex.getInt(item);
        if (optIndex < 0 || optIndex >= options.length) {
            optIndex = 0;
        }
        return fTextHeight.getInt(options[optIndex]) + 4;
    } catch (Throwable t) {
        return 0;
    }
}

static int menuScroll(Object menu) {
    try {
        return fMenuScroll.getInt(menu);
    } catch (Throwable t) {
        return 0;
    }
}

/**
 * Falls back to 84 when the field can't be read.
 */
static int menuViewTop(Object menu) {
    try {
        return fMenuViewTop.getInt(menu);
    } catch (Throwable t) {
        return 84;
    }
}

static int menuTitleTop(Object menu) {
    try {
        return fMenuTitleTop.getInt(menu);
    } catch (Throwable t) {
        return 0;
    }
}

/**
 * Falls back to 210 when the field can't be read.
 */
static int menuViewHeight(Object menu) {
    try {
        return fMenuViewHeight.getInt(menu);
    } catch (Throwable t) {
        return 210;
    }
}

static void setMenuScroll(Object menu, int value) {
    try {
        fMenuScroll.setInt(menu, value);
    } catch (Throwable t) {
    }
}

/**
 * A negative slot throws ArrayIndexOutOfBoundsException, which the catch turns into null; a slot
 * past the end also gives null.
 */
static String menuSoftLabel(Object menu, int slot) {
    try {
        String[] labels = (String[]) fMenuSoftLabels.get(menu);
        return labels != null && slot < labels.length ? labels[slot] : null;
    } catch (Throwable t) {
        return null;
    }
}

/**
 * Non-static call, so it runs on the given menu instance; a null or wrong menu is swallowed.
 */
static void menuSetSelected(Object menu, int index) {
    try {
        mSetSelected.invoke(menu, index);
    } catch (Throwable t) {
    }
}

/** declared array field by name and component type */
private static Field findArrayField(Class<?> owner, String name, Class<?> componentType) {
    // Returns the first match in getDeclaredFields() order; the RuntimeException on no match is
    // what makes init() set failed.
    for (Field f : owner.getDeclaredFields()) {
        if (f.getName().equals(name) && f.getType().isArray() && f.getType().getComponentType() == componentType) {
            return f;
        }
    }
    throw new RuntimeException("array field not found: " + name);
}

/** declared method by name, exact parameter types and return type */
private static Method findMethod(Class<?> owner, String name, Class<?>[] params, Class<?> ret, boolean mustBeStatic) {
    // Parameter and return types are compared by identity, so a subtype or boxed type does not
    // match. With mustBeStatic false, both static and instance methods are accepted.
    for (Method m : owner.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getReturnType() == ret
                && (!mustBeStatic || Modifier.isStatic(m.getModifiers()))) {
            Class<?>[] pt = m.getParameterTypes();
            if (pt.length == params.length) {
                boolean match = true;
                for (int i = 0; i < pt.length; i++) {
                    if (pt[i] != params[i]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return m;
                }
            }
        }
    }
    throw new RuntimeException("method not found: " + name);
}

/** declared field by name and exact type */
private static Field findField(Class<?> owner, String name, Class<?> type) {
    // Exact type identity: a field whose type is a subclass or superclass of the requested type is
    // not matched.
    for (Field f : owner.getDeclaredFields()) {
        if (f.getName().equals(name) && f.getType() == type) {
            return f;
        }
    }
    throw new RuntimeException("field not found: " + name);
}

}

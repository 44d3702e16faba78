package peltavo.menu;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameControls
{

    /* On-screen touch controls for Android and iOS: a virtual stick on the
       left half of the screen, an interact button on the right, and a Skip
       button while a cutscene plays. Directions are the game's keys
       0 up, 1 down, 2 left, 3 right; key 4 is interact. */

    /* Number of touch pointers polled each frame. */
    private static final int MAX_POINTERS = 10;

    /* Current mode: nothing, a level, or a cutscene. */
    private static final int NONE = 0;
    private static final int LEVEL = 1;
    private static final int CUTSCENE = 2;

    /* Which pointers are currently down. */
    private static final boolean[] down = new boolean[MAX_POINTERS];

    private static int mode;

    /* The stick: the left-half pointer steering it, its origin, the last
       pointer position, the drag offset and the direction being held.
       tiltX/tiltY is the accumulated drag relative to the origin, capped
       at TRAVEL. The action pointer is the right-half button press, if
       any. */
    private static int stickPointer = -1;
    private static int actionPointer = -1;
    private static int direction = -1;
    private static float originX, originY;
    private static float lastX, lastY;
    private static float tiltX, tiltY;

    /* When the Skip button was last tapped, in milliseconds; 0 means never.
       GameHud.tap() swallows the same tap through justSkipped(). */
    private static long skippedAt;

    /* The ring drawn where the right side was last tapped, and for how
       long it has been expanding (up to TAP_RING_SECONDS). */
    private static float tapX, tapY, tapTime = 1f;
    private static final float TAP_RING_SECONDS = 0.3f;

    /* Opacity of the stick while it is not held, in the wide layout. */
    private static final float RESTING_ALPHA = 0.35f;

    /* The controls' art, loaded on first use. */
    private static Texture padArt, nubArt, buttonArt, handArt, skipArt;

    private GameControls()
    {
    }

    /** Horizontal distance of the resting stick and the right-hand
        buttons from the screen edges, in units. */
    private static final float SIDE_X = 0.25f;

    /* Stick tuning, in units: the deadzone, the knob's drawn reach, the
       maximum drag offset, and how much the current axis is favoured
       before the direction switches between horizontal and vertical. */
    private static final float DEAD_ZONE = 0.035f;
    private static final float REACH = 0.11f;
    private static final float TRAVEL = 0.08f;
    private static final float STICKY = 1.1f;

    /* How long after a Skip tap other taps are ignored. */
    private static final long SKIP_TAP_GUARD_MS = 400;

    /** Vertical center of the controls band, in screen pixels. */
    private static float controlsY()
    {
        final float h = Gdx.graphics.getHeight();
        // The band's midpoint, but never more than 0.45 units above the bottom edge, since the
        // larger y is lower on screen. Example: h = 1000, controlsTop() = 600 and unit 400 give
        // max(800, 820) = 820.
        return Math.max((controlsTop() + h) / 2f, h - unit()*0.45f);
    }

    /* Top of the controls band: below the game picture if there is enough
       room there, otherwise the lower 40% of the screen. */
    private static float controlsTop()
    {
        final float h = Gdx.graphics.getHeight();
        final float gameBottom = Graphics.gameBottom();
        // The band starts right below the game picture only if at least 0.4 units of height remain
        // there; otherwise it covers the lower 40% of the screen.
        if(h - gameBottom >= unit()*0.4f) return gameBottom;
        return h * 0.6f;
    }

    /* The size unit of the controls: the screen width, capped at
       MAX_UNIT_DP density-independent pixels. */
    private static final float MAX_UNIT_DP = 420;
    private static float unit()
    {
        // Example: a 1080-pixel-wide screen at density 2.625 gets min(1080, 1102.5) = 1080; a
        // 2000-pixel-wide screen at density 2 gets 840.
        return Math.min(Gdx.graphics.getWidth(),
            MAX_UNIT_DP * Gdx.graphics.getDensity());
    }

    /* Horizontal center of the right-hand buttons. */
    private static float rightX()
    {
        return Gdx.graphics.getWidth() - unit()*SIDE_X;
    }

    private static Texture art(String name)
    {
        final Texture texture = new Texture(Gdx.files.internal("controls/" +
            name + ".png"));
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return texture;
    }

    public static boolean active()
    {
        return touchDevice() && (GameBridge.inLevel() ||
            GameBridge.inCutscene());
    }

    /** Whether the player just skipped a cutscene by tapping the Skip button. */
    static boolean justSkipped()
    {
        // With skippedAt at 0 the difference is the full epoch time, so this is false until the
        // first Skip tap.
        return System.currentTimeMillis() - skippedAt < SKIP_TAP_GUARD_MS;
    }

    /** Whether the platform is a touch device (Android, iOS). */
    static boolean touchDevice()
    {
        final Application.ApplicationType type = Gdx.app.getType();
        return type == Application.ApplicationType.Android ||
            type == Application.ApplicationType.iOS;
    }

    /** Polls the touch pointers once per frame: the stick steers, the
        right-side button interacts, and a Skip tap skips the cutscene. */
    public static void poll()
    {
        final int newMode = GameBridge.inLevel() ? LEVEL :
            (GameBridge.inCutscene() ? CUTSCENE : NONE);
        if(newMode != mode)
        {
            // Clearing before switching mode means no direction or interact key stays pressed into
            // the next level or cutscene.
            reset(); // releases every held key
            mode = newMode;
        }

        final float screenWidth = Gdx.graphics.getWidth();
        for(int i = 0; i < MAX_POINTERS; ++i)
        {
            final boolean isTouched = Gdx.input.isTouched(i);
            // A touch counts only on the frame its pointer goes down; a held pointer never starts
            // a second stick or press.
            final boolean began = isTouched && !down[i];
            // This is updated for every pointer, including those skipped below, so a later lift
            // and touch is seen as a new touch.
            down[i] = isTouched;
            if(!began) continue;

            final float x = Gdx.input.getX(i);
            final float y = Gdx.input.getY(i);
            // Only one stick at a time: a second finger on the left half is ignored until the
            // first lifts.
            if(mode == LEVEL && x < screenWidth/2 && stickPointer < 0)
            {
                // A new stick is anchored where the finger went down.
                stickPointer = i;
                originX = x;
                originY = y;
                lastX = x;
                lastY = y;
                tiltX = 0f;
                tiltY = 0f;
            }
            else if(mode == LEVEL && x >= screenWidth/2 && actionPointer < 0)
            {
                /* the wide layout takes taps anywhere but on the pause
                   button, otherwise only inside the controls band */
                if(Graphics.wide() ?
                    !GameHud.onPause(x, y) : y >= controlsTop())
                {
                    actionPointer = i;
                    tapX = x;
                    tapY = y;
                    tapTime = 0f;
                    // Interact stays held until this pointer lifts; it is released in the check at
                    // the end of poll().
                    GameInput.press(GameInput.PRIMARY);
                }
            }
            else if(mode == CUTSCENE && onSkip(x, y))
            {
                // This is stamped before the skip, so GameHud.tap() sees justSkipped() for the
                // next 400 ms and swallows the same touch.
                skippedAt = System.currentTimeMillis();
                GameInput.skipCutscene();
            }
        }

        if(stickPointer >= 0)
        {
            // This also runs on the frame the stick began, with zero motion, so no direction is
            // held yet.
            if(Gdx.input.isTouched(stickPointer))
            {
                steer(Gdx.input.getX(stickPointer), Gdx.input.getY(stickPointer));
            }
            else
            {
                stickPointer = -1;
                setDirection(-1);
            }
        }
        if(actionPointer >= 0 && !Gdx.input.isTouched(actionPointer))
        {
            actionPointer = -1;
            GameInput.release(GameInput.PRIMARY);
        }
    }

    /* Accumulates the pointer's motion into the tilt and holds the
       direction it points to. Once a direction is held, the deadzone
       shrinks to 60%, and the current axis is favoured by STICKY. */
    private static void steer(float x, float y)
    {
        // The tilt adds up motion instead of measuring from the origin. Once clamped, reversing
        // acts at once. Example: unit 400 gives travel 32; a 100 px drag right clamps tilt to 32,
        // and moving 40 px back gives -8.
        tiltX += x - lastX;
        tiltY += y - lastY;
        lastX = x;
        lastY = y;

        final float length = (float)Math.sqrt(tiltX * tiltX + tiltY * tiltY);
        final float travel = unit()*TRAVEL;
        if(length > travel)
        {
            tiltX *= travel / length;
            tiltY *= travel / length;
        }

        final float ax = Math.abs(tiltX), ay = Math.abs(tiltY);
        // Hysteresis: with unit 400, a direction engages at 14 px of tilt but is only dropped
        // below 8.4 px.
        if(Math.max(ax, ay) < unit()*DEAD_ZONE *
           (direction >= 0 ? 0.6f : 1f))
        {
            setDirection(-1);
        }
        else
        {
            final boolean wasHorizontal = direction == GameInput.LEFT ||
                direction == GameInput.RIGHT;
            // While horizontal, vertical wins only when ay > ax * 1.1, and the reverse holds too,
            // so diagonal drags do not flicker between axes.
            final boolean horizontal = direction < 0 ? ax > ay :
                wasHorizontal ? ax * STICKY > ay : ax > ay * STICKY;
            // Screen y grows downward, so a negative tiltY means up.
            setDirection(horizontal ? tiltX < 0 ? GameInput.LEFT : GameInput.RIGHT :
                            tiltY < 0 ? GameInput.UP : GameInput.DOWN);
        }
    }

    private static void setDirection(int newDirection)
    {
        // Repeated calls with the same direction send nothing. The old key is released before the
        // new one is pressed, so at most one direction key is held.
        if(newDirection == direction) return;
        if(direction >= 0) GameInput.release(direction);
        if(newDirection >= 0) GameInput.press(newDirection);
        direction = newDirection;
    }

    /* Releases everything the controls hold. */
    public static void reset()
    {
        stickPointer = -1;
        setDirection(-1);
        if(actionPointer >= 0)
        {
            actionPointer = -1;
            GameInput.release(GameInput.PRIMARY);
        }
    }

    /** Is screen pixel (x, y) on the Skip button? */
    private static boolean onSkip(final float x, final float y)
    {
        final float s = unit();
        // The hit box matches the drawn Skip art. It is SKIP_W units wide and half as tall; with
        // unit 400 that is 128 by 64 px around (rightX(), controlsY()).
        return Math.abs(x - rightX()) < s*SKIP_W/2 &&
           Math.abs(y - controlsY()) < s*SKIP_W/4;
    }

    /* Width of the Skip button, in units. */
    private static final float SKIP_W = 0.32f;

    /* Tint of controls that are not pressed. */
    private static final int COLOR_IDLE = 0x6A6A6A;

/** Draws the virtual controls and the FPS counter over the finished
        frame, in screen pixels. */
    public static void renderHud(final Graphics g)
    {
        final float s = unit();

        /* Labels use the bold font scaled to the unit; its own scale is
           restored afterwards. */
        final Font bold = MenuTheme.bold();
        final BitmapFont font = bold.getBitmapFont();
        final float sx = font.getData().scaleX,
                    sy = font.getData().scaleY;
        // Computed before any setScale() in this call, so the cap height is measured at the font's
        // own scale.
        final float controlScale = s*0.04f /
            (font.getCapHeight()*4f);

        // The shared bold font's scale differs from its own only while this lock is held.
        synchronized(Font.TEXT_LOCK)
        {
            Graphics.beginHud();
            try
            {
                g.setFont(bold);

                if(mode == LEVEL)
                {
                    // All four level textures are loaded together, so padArt alone tells whether
                    // they exist.
                    if(padArt == null)
                    {
                        padArt = art("stick_pad");
                        nubArt = art("stick_nub");
                        buttonArt = art("button");
                        handArt = art("icon_hand");
                    }

                    final float reach = s*REACH;
                    // While held, the pad sits where the finger went down. At rest it sits SIDE_X
                    // units from the left edge, past the safe-area inset.
                    final float cx = stickPointer >= 0 ? originX :
                                     s*SIDE_X + Gdx.graphics.getSafeInsetLeft();
                    final float cy = stickPointer >= 0 ? originY : controlsY();
                    /* the nub leans toward the held direction */
                    final float nx = cx + (direction == GameInput.LEFT ?
                        -reach : direction == GameInput.RIGHT ? reach : 0)*0.6f;
                    final float ny = cy + (direction == GameInput.UP ?
                        -reach : direction == GameInput.DOWN ? reach : 0)*0.6f;
                    final float resting = stickPointer < 0 && Graphics.wide() ?
                        RESTING_ALPHA : 1f;
                    Graphics.drawHud(padArt, cx, cy,
                        reach*2.8f, reach*2.8f, COLOR_IDLE, resting);
                    Graphics.drawHud(nubArt, nx, ny, reach*1.3f, reach*1.3f,
                        direction >= 0 ? 0xAA1E1E : COLOR_IDLE, resting);
                    if(Graphics.wide())
                    {
                        /* the wide layout has no button: a tap shows a
                           short expanding ring where it landed */
                        tapTime = tapTime + Gdx.graphics.getDeltaTime();
                        if(tapTime < TAP_RING_SECONDS)
                        {
                            // The ring grows from 0.1 to 0.2 units over 0.3 s.
                            final float ring = s*(0.1f +
                                0.1f*tapTime/TAP_RING_SECONDS);
                            Graphics.drawHud(buttonArt, tapX, tapY,
                                ring, ring, 0xAA1E1E);
                        }
                    }
                    else
                    {
                        final int accent = actionPointer >= 0 ?
                            0xAA1E1E : COLOR_IDLE;
                        Graphics.drawHud(buttonArt, rightX(), controlsY(),
                            s*0.26f, s*0.26f, accent);
                        Graphics.drawHud(handArt, rightX(), controlsY(),
                            s*0.13f, s*0.13f, accent);
                    }
                }
                else if(mode == CUTSCENE)
                {
                    if(skipArt == null)
                    {
                        skipArt = art("button_wide");
                    }
                    Graphics.drawHud(skipArt, rightX(), controlsY(),
                        s*SKIP_W, s*SKIP_W/2, COLOR_IDLE);
                    font.getData().setScale(controlScale);
                    g.setColor(COLOR_IDLE);
                    g.drawString("Skip", Math.round(rightX()),
                        Math.round(controlsY()), Graphics.HCENTER | Graphics.VCENTER);
                }

                /* FPS counter: bottom-left in the wide layout, top-left
                   otherwise */
                final int statsX = (int)(s*0.04f) + Gdx.graphics.getSafeInsetLeft();
                font.getData().setScale(controlScale*0.6f);
                g.setColor(0x8C8C8C);
                g.drawString(Gdx.graphics.getFramesPerSecond() + " FPS",
                    statsX, Graphics.wide() ?
                        Gdx.graphics.getHeight() -
                        (int)(s*0.04f) : (int)(s*0.09f),
                    Graphics.VCENTER | Graphics.LEFT);
            }
            finally
            {
                // This runs even if drawing throws, so the font keeps its scale and the HUD state
                // is always ended.
                font.getData().setScale(sx, sy);
                Graphics.endHud();
            }
        }
    }
}

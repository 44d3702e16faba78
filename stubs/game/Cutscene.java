// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import javax.microedition.lcdui.Graphics;

/** A short scene with captions below it. Cutscenes come in chains: each knows the screen after
 *  it. Fire shows the caption, then the next one, then moves on at once. */
class Cutscene extends Screen {
    /** Caption text ids, per scene of each chain. */
    private static final int[][][] CHAINS = {{{50, 51}, {52}, {53}}, {{54, 55}, {56}}};
    private static final int[] SKIES = {0x101828, 0x180C0C, 0x080808, 0x283040, 0x304050};

    int captionTop;
    boolean captionShown;
    int[] captions;
    int caption;
    Screen next;
    private final int scene;
    private int ticks, groundY;

    private Cutscene(int scene, int[] captions, Screen next) {
        this.scene = scene;
        this.captions = captions;
        this.next = next;
        layout();
    }

    /** The first cutscene of a chain; the last one is followed by after. */
    static Cutscene chain(int chain, Screen after) {
        Screen next = after;
        for (int i = CHAINS[chain].length - 1; i >= 0; i--) {
            next = new Cutscene(chain * 3 + i, CHAINS[chain][i], next);
        }
        return (Cutscene) next;
    }

    /** Lays the scene out for the current viewport. */
    void layout() {
        captionTop = height - 84;
        groundY = captionTop - 24;
    }

    void shown() {
        layout();
    }

    void tick() {
        if (++ticks == 30) captionShown = true;
    }

    void keyPressed(int key) {
        if (key != -5) return;
        if (!captionShown) captionShown = true;
        else if (caption + 1 < captions.length) caption++;
        else App.next();
    }

    void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(SKIES[scene % SKIES.length]);
        g.fillRect(0, 0, width, captionTop);
        g.setColor(0x202020);
        g.fillRect(0, groundY, width, captionTop - groundY);
        g.setColor(0x404040);
        g.drawLine(0, groundY, width, groundY);
        int x = ticks % (width + 32) - 16;
        Res.drawSprite(g, Res.PLAYER, x, groundY + 4, captionTop);
        Res.drawSprite(g, 84 + scene % 2, width * 2 / 3, groundY + 4, captionTop);
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, captionTop, width, height - captionTop);
        if (captionShown) {
            g.setColor(0xC0C0C0);
            new TextBlock(Res.text(captions[caption]), Res.textFont, -1, width - 16)
                    .draw(g, width / 2, captionTop + 8, Graphics.TOP | Graphics.HCENTER);
        }
    }
}

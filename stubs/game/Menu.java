// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A menu screen: a title, a list of items scrolled inside its view, two soft labels. */
class Menu extends Screen {
    static final int MAIN = 1, PAUSE = 2, OPTIONS = 3, HELP = 4;
    static final int NONE = 0, NEW = 1, CONTINUE = 2, OPEN_OPTIONS = 3, OPEN_HELP = 4, EXIT = 5,
            RESUME = 6, QUIT = 7, SOUND = 8, BACK = 9;

    static Controller controller = new Controller();

    int id;
    String title;
    Vector items = new Vector();
    int selected;
    String[] softLabels = new String[2];
    int titleTop, listTop, listHeight, scroll;
    /** The menu Back returns to. */
    int parent = MAIN;

    private Menu(int id) {
        this.id = id;
        titleTop = 24;
        listTop = 72;
        listHeight = height - listTop - 36;
        softLabels[0] = Res.text(12);
    }

    static Menu load(int id) {
        Menu m = new Menu(id);
        if (id == MAIN) {
            m.title = Res.text(0);
            m.add(NEW, 1);
            m.add(CONTINUE, 2).enabled = Controller.canContinue;
            m.add(OPEN_OPTIONS, 3);
            m.add(OPEN_HELP, 4);
            m.add(EXIT, 5);
        } else if (id == PAUSE) {
            m.title = Res.text(6);
            m.add(RESUME, 7);
            m.add(OPEN_OPTIONS, 3);
            m.add(QUIT, 8);
            m.softLabels[1] = Res.text(11);
        } else if (id == OPTIONS) {
            m.title = Res.text(3);
            MenuItem sound = new MenuItem(SOUND, MenuItem.CHOICE, new TextBlock[] {
                    m.block(Res.text(9)), m.block(Res.text(10))});
            sound.option = Sound.on ? 0 : 1;
            m.items.addElement(sound);
            m.add(BACK, 11);
            m.softLabels[1] = Res.text(11);
        } else if (id == HELP) {
            m.title = Res.text(17);
            for (int text = 35; text <= 46; text++) {
                m.items.addElement(new MenuItem(NONE, MenuItem.ACTION,
                        new TextBlock[] {m.block(Res.text(text))}));
            }
            m.softLabels[1] = Res.text(11);
        }
        for (int i = 0; i < m.items.size(); i++) {
            if (m.item(i).enabled) {
                m.select(i);
                break;
            }
        }
        return m;
    }

    private TextBlock block(String text) {
        return new TextBlock(text, Res.itemFont, -1, width - 40);
    }

    private MenuItem add(int action, int text) {
        MenuItem item = new MenuItem(action, MenuItem.ACTION, new TextBlock[] {block(Res.text(text))});
        items.addElement(item);
        return item;
    }

    MenuItem item(int index) {
        return (MenuItem) items.elementAt(index);
    }

    int itemHeight(int index) {
        return item(index).current().height + 4;
    }

    /** Selects an item and scrolls the list so that it lies inside the view. */
    void select(int index) {
        if (index < 0 || index >= items.size()) return;
        selected = index;
        int top = 0;
        for (int i = 0; i < index; i++) top += itemHeight(i);
        int bottom = top + itemHeight(index);
        if (top < scroll) scroll = top;
        else if (bottom > scroll + listHeight) scroll = bottom - listHeight;
    }

    void shown() {
        Sound.play(Sound.MENU, -1);
    }

    void keyPressed(int key) {
        if (key == 19 || key == 20) {
            int step = key == 19 ? -1 : 1;
            for (int i = selected + step; i >= 0 && i < items.size(); i += step) {
                if (item(i).enabled) {
                    select(i);
                    break;
                }
            }
        } else if ((key == 21 || key == 22) && item(selected).type == MenuItem.CHOICE) {
            change(item(selected), key == 21 ? -1 : 1);
        } else if (key == -5 || key == -6) {
            activate(item(selected));
        } else if (key == -7 && softLabels[1] != null) {
            back();
        }
    }

    private void change(MenuItem item, int step) {
        item.option = (item.option + step + item.options.length) % item.options.length;
        if (item.action == SOUND) {
            Sound.set(item.option == 0);
            controller.reloadSounds();
            Sound.play(Sound.MENU, -1);
        }
    }

    private void activate(MenuItem item) {
        if (!item.enabled) return;
        switch (item.action) {
            case NEW: Controller.newGame(); break;
            case CONTINUE: Controller.continueGame(); break;
            case OPEN_OPTIONS:
            case OPEN_HELP:
                Menu sub = load(item.action == OPEN_OPTIONS ? OPTIONS : HELP);
                sub.parent = id;
                App.show(sub);
                break;
            case EXIT: App.exit(); break;
            case RESUME: Controller.continueGame(); break;
            case QUIT: App.show(load(MAIN)); break;
            case SOUND: change(item, 1); break;
            case BACK: back(); break;
            default: Sound.play(Sound.CLICK, 1);
        }
    }

    private void back() {
        if (id == PAUSE) Controller.continueGame();
        else App.show(load(parent));
    }

    void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x120A0A);
        g.fillRect(0, 0, width, height);
        g.setColor(0xB03030);
        g.setFont(Res.titleFont);
        g.drawString(title, width / 2, titleTop, Graphics.TOP | Graphics.HCENTER);
        g.fillRect(20, listTop - 10, width - 40, 1);
        g.setClip(0, listTop, width, listHeight);
        int y = listTop - scroll, total = 0;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = item(i);
            int h = itemHeight(i);
            if (i == selected) {
                g.setColor(0x3A1414);
                g.fillRect(12, y, width - 24, h);
            }
            g.setColor(!item.enabled ? 0x505050 : i == selected ? 0xFFFFFF : 0xA0A0A0);
            item.current().draw(g, width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
            y += h;
            total += h;
        }
        if (total > listHeight) {
            g.setColor(0x602020);
            g.fillRect(width - 6, listTop + scroll * listHeight / total, 3,
                    listHeight * listHeight / total);
        }
        g.setClip(0, 0, width, height);
        g.setFont(Res.textFont);
        g.setColor(0xA0A0A0);
        if (softLabels[0] != null)
            g.drawString(softLabels[0], 4, height - 4, Graphics.BOTTOM | Graphics.LEFT);
        if (softLabels[1] != null)
            g.drawString(softLabels[1], width - 4, height - 4, Graphics.BOTTOM | Graphics.RIGHT);
    }
}

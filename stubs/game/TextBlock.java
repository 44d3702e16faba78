// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text in one font, broken into lines, with an icon (a portrait sprite, or -1). */
class TextBlock {
    String[] lines;
    Font font;
    int height;
    int[] icons;

    TextBlock(String text, Font font, int icon, int wrapWidth) {
        this.font = font;
        lines = wrap(text, font, wrapWidth);
        height = lines.length * font.getHeight();
        icons = new int[] {icon};
    }

    /** Breaks at newlines, then between words wherever a line grows wider than width. */
    static String[] wrap(String text, Font font, int width) {
        Vector out = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            String line = "";
            int word = start;
            while (word < end) {
                int space = text.indexOf(' ', word);
                if (space < 0 || space > end) space = end;
                String next = line.length() == 0 ? text.substring(word, space)
                        : line + " " + text.substring(word, space);
                if (line.length() > 0 && font.stringWidth(next) > width) {
                    out.addElement(line);
                    line = text.substring(word, space);
                } else {
                    line = next;
                }
                word = space + 1;
            }
            out.addElement(line);
            start = end + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    void draw(Graphics g, int x, int y, int anchor) {
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * font.getHeight(), anchor);
        }
    }
}

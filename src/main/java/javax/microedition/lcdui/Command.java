/*
 * Command that stores nothing; its constructor ignores label, type and priority.
 */
package javax.microedition.lcdui;

public class Command {
    public Command(String label, int commandType, int priority) {}
}

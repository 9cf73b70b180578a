/*
 * Shows a download offer form whose texts come from one packed text resource split on newlines:
 * entry 0 is the body, entries 2 and 3 are the OK and Back labels, and entry 1 is an id sent in
 * the request. OK reads the handset model from the MIDlet-Description property, maps it to a brand
 * and passes both to platformRequest. Back hands the display back to the game and unpauses it.
 * show() must be called to put the form on screen.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form offering the download of a game for the handset model; its texts come from /s.pak.
 */
public final class MoreGamesForm extends Form implements CommandListener {
    private String[] texts;
    private Command okCommand;
    private Command backCommand;

    public MoreGamesForm() {
        super("");
        // The resource must hold at least four lines, or the constructor throws
        // ArrayIndexOutOfBoundsException while building the commands.
        texts=GameUtil.split((GameUtil.loadText("/s.pak",4)),'\n');
        setCommandListener(this);
        okCommand=new Command(texts[2],Command.OK,1);
        backCommand=new Command(texts[3],Command.BACK,1);
        addCommand(okCommand);
        addCommand(backCommand);
        append(texts[0]);
    }

    public final void show() {
        Display.getDisplay(GameUtil.midlet).setCurrent(this);
    }

    /**
     * Static, so both command paths can use it; it switches the display before clearing the pause
     * flag.
     */
    private static void returnToGame() {
        Display.getDisplay(GameUtil.midlet).setCurrent(Config.instance);
        Config.paused = false;
    }

    /**
     * The groups are checked in order with exact, case-sensitive matches. Any model not listed
     * falls back to the fourth group's brand, so "D508" and an unknown "X1" give the same result.
     */
    private static String brandOf(String phone) {
        if (phone.equals("N7210") || phone.equals("N7610") || phone.equals("QD")
                || phone.equals("N7260") || phone.equals("N6101") || phone.equals("N6230i")
                || phone.equals("N7370") || phone.equals("N73") || phone.equals("E62")
                || phone.equals("N5500"))
            return "Nokia";
        if (phone.equals("A668") || phone.equals("C650") || phone.equals("L6")
                || phone.equals("V878") || phone.equals("E398") || phone.equals("L7")
                || phone.equals("V600") || phone.equals("K1") || phone.equals("A760")
                || phone.equals("E680") || phone.equals("E6") || phone.equals("E2"))
            return "Motorola";
        if (phone.equals("K300C") || phone.equals("K506") || phone.equals("K700C")
                || phone.equals("S700") || phone.equals("W958C") || phone.equals("W958c")
                || phone.equals("K300c") || phone.equals("K700c"))
            return "sonyericsson";
        if (phone.equals("D508") || phone.equals("D608") || phone.equals("P318")
                || phone.equals("E258"))
            return "Samsung";
        if (phone.equals("NK"))
            return "NEC";
        if (phone.equals("X800") || phone.equals("MX6"))
            return "Panasonicx";
        if (phone.equals("585"))
            return "dopod";
        if (phone.equals("EL71"))
            return "BenQSiemens";
        if (phone.equals("V800"))
            return "Lenovo";
        return "Samsung";
    }

    public final void commandAction(Command cmd, Displayable disp) {
        if (cmd == okCommand) {
            // The description must have at least two comma-separated fields, e.g. "Game, N73"
            // gives "N73"; with only one field this throws.
            String model = GameUtil.split(GameUtil.midlet.getAppProperty("MIDlet-Description"),
                    ',')[1].trim();
            // these models switch back to the game before the request is made
            if (model.equals("N7370") || model.equals("N6101")
                    || model.equals("N6230i") || model.equals("N7260")) {
                // For these four models the game state is reset and shown before the request is
                // made; other models leave the form on screen.
                Config.goToState(0);
                returnToGame();
            }
            try {
                GameUtil.midlet.platformRequest(
                        "http://download.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="
                                + texts[1]
                                + "&chargeMethod=S&feeType=F&brand=" + brandOf(model)
                                + "&series=" + model);
            } catch (ConnectionNotFoundException e) {
                // Failure is only printed, and the form stays current.
                e.printStackTrace();
            }
        } else if (cmd == backCommand) {
            returnToGame();
        }
    }
}

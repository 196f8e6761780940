/*
 * Collects a player name for a given score. On OK it adds the entry to the menu's score table,
 * sorts and saves the table, and then returns to the menu with menu music.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameEntryForm
  extends Form
  implements CommandListener
{
  TextField nameField;
  int playerScore;
  boolean submitted = false;
  static final int cmdOkType = 4;
  
  public NameEntryForm(int score)
  {
    super("ZeppelinAttack");
    // Prefilled with the last entered name and limited to 10 characters; constraint 0 is
    // TextField.ANY.
    nameField = new TextField("Enter name:", MenuCanvas.message, 10, 0);
    playerScore = score;
    append(nameField);
    addCommand(new Command("OK", Command.OK, 1));
    setCommandListener(this);
  }
  
  public void commandAction(Command cmd, Displayable s)
  {
    if (cmd.getCommandType() == Command.OK)
    {
      // Further OK presses are ignored, so the score is added only once.
      if (submitted) {
        return;
      }
      submitted = true;
      GameMidlet app = GameMidlet.instance;
      GameMidlet.menu.addScore(nameField.getString().toLowerCase(), playerScore);
      GameMidlet.menu.sortScores();
      GameMidlet.menu.saveScores();
      // The score table gets the lowercased name, while message keeps the typed case for the next
      // prefill.
      MenuCanvas.message = nameField.getString();
      MenuCanvas.stage = MenuCanvas.STATE_BACK_TO_SCORES;
      GameMidlet.soundPlayer.playMenuMusic();
      Display.getDisplay(app).setCurrent(GameMidlet.menu);
    }
  }
}

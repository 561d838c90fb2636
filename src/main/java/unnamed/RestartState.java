package unnamed;

/**
 * Restart confirmation shown before a new game or the tutorial replaces a game that could be
 * continued: the left soft key starts it, the right one goes back to the main menu.
 */
public final class RestartState extends ExitGameState {

  private boolean tutorial;

  public RestartState(String s, StateMachineCanvas canvas) {
    super(s, canvas);
    prompt = TextConstants.lostGamePrompt;
  }

  public final boolean init(Object obj) {
    // Only the exact string "Tutorial" chooses the tutorial; null or anything else means level
    // select.
    tutorial = "Tutorial".equals(obj);
    return super.init(obj);
  }

  protected final void confirm() {
    if (tutorial) {
      // Level "0" is the tutorial, as in the tutorial prompt.
      manager.changeState("StateLoading", String.valueOf(0));
    } else {
      manager.changeState("StateSelectLevel");
    }
  }
}

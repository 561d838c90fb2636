package unnamed;

/**
 * Main menu state; its title returns the credits text.
 */
public final class MainMenuScreen extends MainMenuState4 {

	public MainMenuScreen(String id, StateMachineCanvas canvas) {
		super(id, canvas);
	}

	public final StringBuffer getTitle() {
		return TextConstants.creditsText;
	}

	public final String getStateName() {
		return "StateMainMenu";
	}

}

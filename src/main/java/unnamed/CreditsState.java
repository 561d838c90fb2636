package unnamed;

/**
 * Credits screen; its text is the credits text.
 */
public final class CreditsState extends TextScreenState {

	public CreditsState(String id, StateMachineCanvas canvas) {
		super(id, canvas);
	}

	public final StringBuffer getTitle() {
		return TextConstants.creditsText;
	}

	public final String getStateName() {
		return "StateMainMenu";
	}

}

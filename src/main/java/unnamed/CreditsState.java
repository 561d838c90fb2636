package unnamed;

/**
 * Credits screen; its text is the credits text.
 */
public final class CreditsState extends TextScreenState {

	public CreditsState(String name, StateMachineCanvas canvas) {
		super(name, canvas);
	}

	public final StringBuffer getText() {
		// The shared buffer itself is returned, not a copy.
		return TextConstants.creditsText;
	}

	public final String getStateName() {
		return "StateMainMenu";
	}

}

package unnamed;

/**
 * Help screen showing the story text.
 */
public final class StoryHelpMenu extends TextScreenState {

    public StoryHelpMenu(String levelPrefix, StateMachineCanvas manager) {
        super(levelPrefix, manager);
    }

    public final StringBuffer getTitle() {

        return TextConstants.storyText;
    }

    /**
     * Shares its state name with the controls help screen.
     */
    public final String getStateName() {

        return "StateHelpMenu";
    }
}

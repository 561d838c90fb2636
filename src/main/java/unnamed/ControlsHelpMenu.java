package unnamed;

/**
 * Help screen showing the controls text.
 */
public final class ControlsHelpMenu extends TextScreenState {

    public ControlsHelpMenu(String levelPrefix, StateMachineCanvas manager) {
        super(levelPrefix, manager);
    }

    public final StringBuffer getTitle() {

        return TextConstants.controlsHelp;
    }

    /**
     * Shares its state name with the story help screen.
     */
    public final String getStateName() {

        return "StateHelpMenu";
    }
}

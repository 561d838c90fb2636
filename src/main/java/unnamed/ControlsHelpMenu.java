/*
 * Text screen state that supplies the controls help text and reports the help-menu state name.
 */
package unnamed;

public final class ControlsHelpMenu extends TextScreenState {

    public ControlsHelpMenu(String name, StateMachineCanvas manager) {
        super(name, manager);
    }

    public final StringBuffer getText() {

        return TextConstants.controlsHelp;
    }

    public final String getStateName() {

        return "StateHelpMenu";
    }
}

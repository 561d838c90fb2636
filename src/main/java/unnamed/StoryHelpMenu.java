/*
 * Text screen state that supplies the story text and reports the same help-menu state name as the
 * controls screen.
 */
package unnamed;

public final class StoryHelpMenu extends TextScreenState {

    public StoryHelpMenu(String name, StateMachineCanvas manager) {
        super(name, manager);
    }

    public final StringBuffer getText() {

        return TextConstants.storyText;
    }

    public final String getStateName() {

        return "StateHelpMenu";
    }
}

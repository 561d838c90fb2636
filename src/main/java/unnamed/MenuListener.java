package unnamed;

/**
 * Receives the id of the control chosen in a ControlLayout.
 */
public interface MenuListener {

    /**
     * Called by the layout with the id its add method returned for that control.
     */
    void onItemSelected(int id);
}

/*
 * Holds the game's menu labels, prompts, help pages and status messages as static StringBuffers,
 * so any screen can pass the same buffer to its text controls. Because the buffers are mutable and
 * shared, a change made through one reference shows everywhere that buffer is used.
 */
package unnamed;

public final class TextConstants {

    /**
     * A single space rather than an empty buffer.
     */
    public static final StringBuffer blankText = new StringBuffer(" ");

    public static final StringBuffer clearScoresConfirm = new StringBuffer("do you really want to clear highscores?");

    /**
     * The letters of the first word are spaced out, and the same style is used in gameCompleted.
     */
    public static final StringBuffer levelCompleted = new StringBuffer("l e v e l completed");

    public static final StringBuffer failedMines = new StringBuffer("you failed to run through all mines!");

    public static final StringBuffer gameOver = new StringBuffer("game over");

    public static final StringBuffer bossDefeated = new StringBuffer("boss defeated!");

    public static final StringBuffer episodeCompleted = new StringBuffer("episode completed");

    public static final StringBuffer finalCongratulations = new StringBuffer("congratulations!\nyou have passed last level");

    public static final StringBuffer gameCompleted = new StringBuffer("g a m e completed");

    public static final StringBuffer visitMoreGames = new StringBuffer("for more games please visit");

    public static final StringBuffer cenaLabel = new StringBuffer("cena");

    public static final StringBuffer moreGames = new StringBuffer("more games");

    static {
        new StringBuffer("get");
        new StringBuffer("back");
    }

    /**
     * Line breaks do all the layout: runs of newlines separate the title, the studio line and each
     * role, and given name and surname sit on separate lines.
     */
    public static final StringBuffer creditsText = new StringBuffer(
            "3d diamond fever\n\n\ncopyrights 2008 by sample studio\n\nstudio.example\n\n\n\nteam leader\n\njan kowal\n\n\n\nprogrammers\n\nadam\nbialy\n\nmarek\nlis\n\nleon\nmazur\n\nolek\nwolski\n\n\n\ngraphics and design\n\nadam\nzielny\n\n\n\nmusic\n\nolek\nbaran\n");

    public static final StringBuffer enterNamePrompt = new StringBuffer("enter your name please");

    public static final StringBuffer arrowsHint = new StringBuffer("use up down left and right arrows to change letters");

    public static final StringBuffer quitConfirm = new StringBuffer("do you really want to quit?");

    /**
     * Only three life-count texts are prewritten: nine, one and none. Spaces and newlines centre
     * the number on its own middle line.
     */
    public static final StringBuffer lives9Text = new StringBuffer(" you have\n    9 \nlives left");

    public static final StringBuffer lives1Text = new StringBuffer(" you have\n    1\n life left");

    public static final StringBuffer noLivesText = new StringBuffer(" you have\n    no\nlives left!");

    /**
     * Each action is followed by its keys, with keypad digits set between dashes, for example -4-
     * and -6- for roll. Pause and music are bound to the keys shown by xKeyLabel and oKeyLabel.
     */
    public static final StringBuffer controlsHelp = new StringBuffer(
            "controls\n\n\nroll\n\nleft right\n-4- -6-\n\nspeed\n\nup down\n-2- -8-\n\nshoot\n\nfire\n\n-5-\n\nmap\n\nleft softkey\n\npause\n\nX\n\nmusic\n\nO");

    public static final StringBuffer tutorialLabel = new StringBuffer("tutorial");

    public static final StringBuffer storyLabel = new StringBuffer("story");

    public static final StringBuffer controlsLabel = new StringBuffer("controls");

    /**
     * Joined from three literals into one paragraph with no line breaks, unlike the other help
     * texts.
     */
    public static final StringBuffer storyText = new StringBuffer(
            "having found a map of some abandoned diamond mines you enter the old shafts,"
                    + " but dont be too eager! inside the dungeons there are hordes of evil beasts"
                    + " which will do anything to keep their treasures from you. good luck, daring adventurer!");

    public static final StringBuffer highscoresLabel = new StringBuffer("highscores");

    public static final StringBuffer continueLabel = new StringBuffer("continue");

    public static final StringBuffer newGameLabel = new StringBuffer("new game");

    public static final StringBuffer optionsLabel = new StringBuffer("options");

    public static final StringBuffer helpLabel = new StringBuffer("help");

    public static final StringBuffer creditsLabel = new StringBuffer("credits");

    /**
     * Single-letter key labels that match the pause and music entries in controlsHelp.
     */
    public static final StringBuffer xKeyLabel = new StringBuffer("X");

    public static final StringBuffer oKeyLabel = new StringBuffer("O");

    public static final StringBuffer soundLabel = new StringBuffer("sound");

    public static final StringBuffer volumeLabel = new StringBuffer("volume");

    public static final StringBuffer vibraLabel = new StringBuffer("vibra");

    public static final StringBuffer clearScoresLabel = new StringBuffer("clear scores");

    public static final StringBuffer pausedLabel = new StringBuffer("paused");

    public static final StringBuffer tutorialPrompt = new StringBuffer(
            "would you like to see a tutorial?\n\nlater you can launch it from help menu");

    public static final StringBuffer lostGamePrompt = new StringBuffer("your current game will be lost\ndo you wish to continue?");

    public static final StringBuffer blockedLabel = new StringBuffer("blocked");

    public static final StringBuffer enableSoundPrompt = new StringBuffer("enable\nmusic and sound?");

    /**
     * Six title lines that read as three two-line names: "the land of damned", "the venomous
     * caves" and "the road to hell".
     */
    public static final StringBuffer titleLine1 = new StringBuffer("the land");
    public static final StringBuffer titleLine2 = new StringBuffer("of damned");
    public static final StringBuffer titleLine3 = new StringBuffer("the venomous");
    public static final StringBuffer titleLine4 = new StringBuffer("caves");
    public static final StringBuffer titleLine5 = new StringBuffer("the road");
    public static final StringBuffer titleLine6 = new StringBuffer("to hell");

    /**
     * Short exclamations, separate from the longer prompts above.
     */
    public static final StringBuffer timeOutMessage = new StringBuffer("time out!");
    public static final StringBuffer savepointMessage = new StringBuffer("savepoint!");
}

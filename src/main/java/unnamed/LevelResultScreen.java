/*
 * Shows the end-of-level screen for a cleared objective, a beaten boss or a game over. init reads
 * the kind from its argument, advances and clamps the level counter, then calls buildResults,
 * which adds this level's score to the running total, may insert it into the high-score table, and
 * fills the text boxes. It then saves progress and lives plus score to RMS. paint draws the menu
 * under two black bars that update shrinks, and onKeyPressed moves to the next level, the name
 * entry, the high scores or the main menu.
 */
package unnamed;

import application.WagonsMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class LevelResultScreen extends GameState
implements MenuListener
{
    /**
     * Bit flags: paint tests resultType & 3, which is true for an objective or boss result.
     */
    private static final byte RES_OBJECTIVE = 1;
    private static final byte RES_BOSS = 2;
    private static final byte RES_PLAYERDIED = 4;

    private ControlLayout menu;
    private AnimatedSprite buttonSprite;
    private Image background;
    private int statsItemId;
    private int headerItemId;
    private int fadeWidth;
    private int highscoreRank;
    private boolean gameFinished;
    private byte resultType;
    private CaveGame levelStats;
    private StringBuffer statsText;
    private StringBuffer headerText;
    private StringBuffer scoreText;
    private StringBuffer buttonText;

    public LevelResultScreen(String id, StateMachineCanvas canvas)
    {
        super(id, canvas);
    }

    public final boolean init(Object args)
    {
        levelStats = CaveGame.getInstance();
        if(args != null)
        {
            // The test uses ==, so only a String identical by reference to this literal, such as
            // the same literal passed in, selects the branch.
            if(args.toString() == "Boss")
            {
                resultType = RES_BOSS;
                LevelSelectState.currentLevel++;
                // Beating a boss grants an extra life only while the new level number is below 12.
                if(LevelSelectState.currentLevel < 12)
                {
                    WagonsMIDlet.lifeCount++;
                    MainMenuState.fromGameOver = true;
                } else
                {
                    MainMenuState.fromGameOver = false;
                }
            } else
            if(args.toString() == "Level")
            {
                resultType = RES_OBJECTIVE;
                LevelSelectState.currentLevel++;
                MainMenuState.fromGameOver = true;
            } else
            if(args.toString() == "GameOver")
            {
                resultType = RES_PLAYERDIED;
                MainMenuState.fromGameOver = false;
                MainMenuState.hasSavedGame = false;
                CaveGame.getInstance().levelWon = true;
            }
        }
        gameFinished = false;
        // Past the last level, the counter is clamped to levelCount, and gameFinished routes the
        // confirm key to the high-score path.
        if(LevelSelectState.currentLevel > WagonsMIDlet.levelCount)
        {
            LevelSelectState.currentLevel = WagonsMIDlet.levelCount;
            gameFinished = true;
        }
        // -1 means no high-score entry, and buildResults overwrites it when the total places.
        highscoreRank = -1;
        // Must follow the setup of resultType and gameFinished, which buildResults reads to pick
        // texts and decide on a high-score check.
        buildResults();
        // 64 is half of the 128-pixel width, so the two black bars drawn by paint start out
        // covering the whole screen.
        fadeWidth = 64;
        buttonSprite = (AnimatedSprite)ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
        // Loaded only so it sits in the menu pool; the returned object is not kept.
        ResourceManager.getInstance().getResource("MENU_DIAMOND", WagonsMIDlet.menuResourcesPoolID);
        background = (Image)ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
        WagonsMIDlet.playMenuMusic();
        if(RecordStoreUtil.storeExists("Game"))
            RecordStoreUtil.deleteStore("Game");
        if(LevelSelectState.currentLevel > WagonsMIDlet.levelsComplete)
        {
            WagonsMIDlet.levelsComplete = (byte)LevelSelectState.currentLevel;
            try
            {
                // Opened with create set to false, so the store and its record 1 must already
                // exist; otherwise the exception is printed and the in-memory value stays updated.
                RecordStore rs = RecordStore.openRecordStore("LevelsCompleted", false);
                rs.setRecord(1, new byte[] {
                    WagonsMIDlet.levelsComplete
                }, 0, 1);
                rs.closeRecordStore();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                System.out.println(":: Exception when updating LevelsCompleted record store.");
            }
        }
        if(RecordStoreUtil.storeExists("LifeAndScore"))
            try
            {
                RecordStore rs = RecordStore.openRecordStore("LifeAndScore", false);
                // The score is stored as its low and high bytes: 300 becomes 44 and 1. Bits above
                // 16 are not written.
                rs.setRecord(1, new byte[] {
                    WagonsMIDlet.lifeCount, (byte) (WagonsMIDlet.totalScore & 255), (byte) (WagonsMIDlet.totalScore >> 8)
                }, 0, 3);
                rs.closeRecordStore();
            }
            catch(Exception e)
            {
                e.printStackTrace();
                System.out.println(":: Exception when reading from LifeAndScore store!");
            }

        return true;
    }

    public final void unload()
    {
        buttonSprite = null;
        background = null;
    }

    public final void update(int dt)
    {
        if(fadeWidth > 0)
        {
            // Shrinks by dt/8 per update, so the bars vanish after 512 dt units.
            fadeWidth -= dt >> 3;
            if(fadeWidth < 0)
                fadeWidth = 0;
        }
    }

    public final void paint(Graphics g)
    {
        if(background != null)
            g.drawImage(background, 0, 0, 20);
        if(buttonSprite != null)
        {
            // The right-hand button is drawn only when there is a next level to go to, and the
            // left-hand one is always drawn.
            if((resultType & 3) != 0 && !gameFinished)
                buttonSprite.drawFrame(g, 128 - buttonSprite.frameWidth - 1, 158 - buttonSprite.frameHeight, 0);
            buttonSprite.drawFrame(g, 1, 158 - buttonSprite.frameHeight, 7);
        }
        menu.paint(g);
        if(fadeWidth != 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, fadeWidth, 160);
            g.fillRect(128 - fadeWidth, 0, fadeWidth, 160);
        }
    }

    public final void onKeyPressed(int key)
    {
        if(key == -6 || key == -5)
        {
            // A cleared objective or boss continues to a level, and an episode's first level,
            // where currentLevel modulo LEVELS_PER_EPISODE is 1, goes through the world map first.
            if(resultType != 4 && !gameFinished)
            {
                if(LevelSelectState.currentLevel % WagonsMIDlet.LEVELS_PER_EPISODE == 1)
                    manager.changeState("StateWorldMap", String.valueOf(LevelSelectState.currentLevel));
                else
                    manager.changeState("StateLoading", String.valueOf(LevelSelectState.currentLevel));
            } else
            if(highscoreRank >= 0)
            {
                manager.changeState("StateEnterName", new Integer(highscoreRank));
                // The run's score and lives reset to 9 once the game-over or finished path leaves
                // this screen.
                WagonsMIDlet.totalScore = 0;
                WagonsMIDlet.lifeCount = 9;
            } else
            {
                manager.changeState("StateHighScores");
                WagonsMIDlet.totalScore = 0;
                WagonsMIDlet.lifeCount = 9;
            }
        } else
        if(key == -7 && resultType != 4)
            manager.changeState("StateMainMenu");
    }

    public final void onItemSelected(int id)
    {
    }

    private void buildResults()
    {
        try
        {
            // Diamonds are worth 10 and each second of play 1: 12 diamonds and 2 minutes 5 seconds
            // give 120 + 125 = 245.
            int score = levelStats.scoreValue * 10;
            score += levelStats.lifeSeconds + levelStats.lifeMinutes * 60;
            WagonsMIDlet.totalScore += score;
            int i;
            if(resultType == 4 || gameFinished)
            {
                // Walks up from the bottom while entries are at most the total. With {500, 300,
                // 100} and a total of 300, i stops at 0, so the new score ranks 1, above the tied
                // entry.
                for(i = WagonsMIDlet.highscoresPoints.length - 1; i >= 0 && WagonsMIDlet.highscoresPoints[i] <= WagonsMIDlet.totalScore; i--);
                // If i is still the last index, no entry was beaten and highscoreRank stays -1.
                if(i < WagonsMIDlet.highscoresPoints.length - 1)
                {
                    highscoreRank = i + 1;
                    // Shifts lower entries and nicknames down one place, dropping the last. Only
                    // the points are written here; the rank is passed to the name entry state.
                    for(int j = WagonsMIDlet.highscoresPoints.length - 1; j > i + 1; j--)
                    {
                        WagonsMIDlet.highscoresPoints[j] = WagonsMIDlet.highscoresPoints[j - 1];
                        WagonsMIDlet.highscoresNicknames[j] = WagonsMIDlet.highscoresNicknames[j - 1];
                    }

                    WagonsMIDlet.highscoresPoints[highscoreRank] = WagonsMIDlet.totalScore;
                }
            }
            menu = ControlLayout.create(4, new int[] {
                15, 10, 10, 10, 10, 20, 10, 20
            }, new int[] {
                -1
            }, 128, 160, (byte)0, (byte)0);
            menu.listener = this;
            if(resultType == 4)
            {
                statsText = TextConstants.failedMines;
                headerText = TextConstants.blankText;
                scoreText = new StringBuffer((new StringBuffer("\ntotal score ")).append(WagonsMIDlet.totalScore).toString());
                buttonText = TextConstants.gameOver;
            } else
            if(resultType == 2)
            {
                statsText = gameFinished ? TextConstants.finalCongratulations : TextConstants.bossDefeated;
                headerText = TextConstants.blankText;
                scoreText = new StringBuffer((new StringBuffer("\ntotal score ")).append(WagonsMIDlet.totalScore).append("\n").append("this level").append(" ").append(score).toString());
                buttonText = gameFinished ? TextConstants.gameCompleted : TextConstants.episodeCompleted;
            } else
            if(resultType == 1)
            {
                statsText = new StringBuffer((new StringBuffer("time ")).append(levelStats.lifeMinutes * 60 + levelStats.lifeSeconds).append("\n").append("diamonds").append(" ").append(levelStats.scoreValue).toString());
                scoreText = new StringBuffer((new StringBuffer("\ntotal score ")).append(WagonsMIDlet.totalScore).append("\n").append("this level").append(" ").append(score).toString());
                buttonText = TextConstants.levelCompleted;
                headerText = TextConstants.blankText;
            } else
            {
                // Reached when resultType is none of 1, 2 or 4. Because init never resets it, this
                // happens only while it still holds its default 0.
                buttonText = headerText = scoreText = statsText = TextConstants.blankText;
            }
            statsItemId = menu.addTextBox(128, 160, -1, 3, 0, 10, 10, statsText, 0);
            menu.setControlFonts(statsItemId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
            headerItemId = menu.addTextBox(128, 160, -1, 4, 0, 10, 10, headerText, 0);
            menu.setControlFonts(headerItemId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
            int scoreItemId = menu.addTextBox(128, 160, -1, 5, 0, 10, 10, scoreText, 0);
            menu.setControlFonts(scoreItemId, "FONT_SMALL", "FONT_SMALL", "FONT_SMALL");
            int executeButton = menu.addTextBox(128, 80, -1, 1, 0, 10, 10, buttonText, 0);
            menu.setControlFonts(executeButton, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Rethrows with only the message, so the original exception type is lost to callers.
            throw new RuntimeException(e.getMessage());
        }
    }
}

/*
 * Shows four pages, three each with a screenshot and a price line and one with a link text, and
 * turns the select key into an SMS request for the current page or into opening the link as a URL.
 * The constructor builds the control layout once. init builds the texts, loads the screenshots and
 * fetches the background and button sprite, and unload drops them again. pollInput turns pages
 * with left and right, throttled by a delay that update counts down, and paint draws whatever the
 * current page holds.
 */
package unnamed;

import application.WagonsMIDlet;

import framework.MIDletTemplate;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MoreGamesMenu extends GameState implements MenuListener {

   private boolean selectEnabled = false;
   /**
    * Pages 0 to 2 have a screenshot, a price line and an SMS action; page 3 shows the link text
    * and opens it.
    */
   private int currentPage = 0;
   /**
    * Throttles paging: update lowers it by elapsed and each page turn resets it to 500, so a held
    * key turns one page per 500 units of elapsed time.
    */
   private int scrollDelay = 500;
   private ControlLayout menu;
   private SmsSender smsSender;

   private boolean codeVisible;

   private int firstButtonIndex;
   private int selectButtonIndex;

   private boolean exitRequested;

   private StringBuffer wapText;
   private StringBuffer[] codeTexts;
   private StringBuffer[] priceTexts;

   private Image[] screenshots;
   private Image background;

   private AnimatedSprite buttons;

   private TextRenderer textRenderer;

   public MoreGamesMenu(String name, StateMachineCanvas canvas) {
      super(name, canvas);
      new StringBuffer("");
      this.codeVisible = false;
      this.exitRequested = false;
      this.createMenu();
   }

   public final boolean init(Object arg) {
      this.currentPage = 0;
      if(this.smsSender == null) {
         this.smsSender = new SmsSender();
      }

      try {
         this.priceTexts = new StringBuffer[WagonsMIDlet.priceString.length];
         this.codeTexts = new StringBuffer[WagonsMIDlet.codeString.length];
         this.textRenderer = TextRenderer.getInstance();
         this.wapText = new StringBuffer(TextConstants.visitMoreGames + "\n" + WagonsMIDlet.wapString);

         for(int i = 0; i < WagonsMIDlet.priceString.length; ++i) {
            this.priceTexts[i] = new StringBuffer(TextConstants.cenaLabel + " " + WagonsMIDlet.priceString[i] + " pln z vat");
         }

         if(arg != null) {
            ((Boolean)arg).booleanValue();
         }

         this.exitRequested = false;
         this.screenshots = new Image[4];

         // Only slots 0 to 2 are loaded, from /s0.png to /s2.png; page 3 has no screenshot.
         for(int i = 0; i < 3; ++i) {
            this.screenshots[i] = Image.createImage("/s" + i + ".png");
         }
         // Set only here, once every step above has succeeded; any exception in the block is
         // printed, and the code after it still runs.
         this.selectEnabled = true;
      } catch (Exception e) {
         System.out.println("blad w moregames init");
         e.printStackTrace();
      }

      this.menu.selectedIndex = -1;
      this.updateButtonStates();
      this.background = (Image) ResourceManager.getInstance().getResource("MENU_BACKGROUND", WagonsMIDlet.menuResourcesPoolID);
      this.buttons = (AnimatedSprite) ResourceManager.getInstance().getResource("SPRITE_BUTTONS", WagonsMIDlet.immediateResourcesPoolID);
      return true;
   }

   public final void onKeyPressed(int keyCode) {
      if(keyCode == -7) {
         this.manager.changeState("StateMainMenu");
      }

      if(keyCode == -6 && this.selectEnabled) {
         this.menu.selectedIndex = this.selectButtonIndex;
         // Pages 0 to 2 fill the SMS sender's code and number from arrays indexed by page and flag
         // the request; nothing is sent from this method.
         if(this.smsSender != null && this.currentPage < 3) {
            this.smsSender.sendRequested = true;
            this.smsSender.text = WagonsMIDlet.codeString[this.currentPage];
            this.smsSender.phoneNumber = WagonsMIDlet.numberString[this.currentPage];
         }

         if(this.currentPage == 3) {
            MIDletTemplate.midlet.openUrl("http://" + WagonsMIDlet.wapString);
         }
      }

      // Every key, including the ones handled above, still goes to the layout, and the button
      // states are then refreshed from its selection.
      this.menu.handleKey(keyCode);
      this.updateButtonStates();
   }

   public final void onItemSelected(int keyCode) {}

   public final void update(int elapsed) {
      this.scrollDelay -= elapsed;
      if(this.scrollDelay < 0) {
         this.scrollDelay = 0;
      }

      if(this.exitRequested) {
         this.exitRequested = false;
         this.manager.changeState("StateMainMenu");
      }
   }

   public final void paint(Graphics g) {
      if(this.background != null) {
         g.drawImage(this.background, 0, 0, 20);
      }

      if(this.buttons != null) {
         if(this.selectEnabled) {
            // Positions assume a 128 by 160 screen: the select frame sits at the bottom-left and
            // the other frame at the bottom-right, both ending two pixels above the bottom.
            this.buttons.drawFrame(g, 1, 158 - this.buttons.frameHeight, 6);
         }

         this.buttons.drawFrame(g, 128 - this.buttons.frameWidth - 1, 158 - this.buttons.frameHeight, 4);
      }

      try {
         if(this.currentPage < 3 && this.screenshots != null && this.screenshots[this.currentPage] != null && !this.codeVisible) {
            g.drawImage(this.screenshots[this.currentPage], (128 - this.screenshots[this.currentPage].getWidth()) / 2, (160 - this.screenshots[this.currentPage].getHeight()) / 2, 0);
         }

         if(this.currentPage == 3 && this.wapText != null) {
            // wrapText's result plus one becomes a pixel height through textHeight, and half of it
            // is taken from 80 so the block is centred vertically in an 86-pixel column at x 21.
            int blockHeight = this.textRenderer.wrapText(86, 160, this.wapText, true) + 1;
            blockHeight = this.textRenderer.textHeight(blockHeight);
            this.textRenderer.drawWrappedText(g, 21, 80 - blockHeight / 2, 86, 160, 0, this.wapText, true);
         }

         if(this.selectEnabled) {
            this.textRenderer.setFontByName("FONT_SMALL");
            if(this.currentPage < 3 && this.priceTexts != null && this.priceTexts[this.currentPage] != null) {
               // Starts 10 pixels above the screenshot's bottom edge: with an 80-pixel screenshot,
               // 80 + 40 - 10 = 110.
               this.textRenderer.drawWrappedText(g, 7, 80 + this.screenshots[this.currentPage].getHeight() / 2 - 10, 114, 160, 0, this.priceTexts[this.currentPage], true);
            }
         }

         if(this.codeVisible && this.codeTexts[this.currentPage] != null) {
            int blockHeight = this.textRenderer.wrapText(86, 160, this.codeTexts[this.currentPage], true) + 1;
            blockHeight = this.textRenderer.textHeight(blockHeight);
            this.textRenderer.drawWrappedText(g, 21, 80 - blockHeight / 2, 86, 160, 0, this.codeTexts[this.currentPage], true);
         }
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("nie zaladowano obrazkow");
      }

      // Outside the try, so the layout is painted even when page drawing fails.
      this.menu.paint(g);
   }

   /**
    * Drops the images and texts so the collector can reclaim them; init rebuilds them. The SMS
    * sender is kept.
    */
   public final void unload() {
      this.screenshots = null;
      this.codeVisible = false;
      this.wapText = null;
      this.priceTexts = null;
      this.background = null;
      this.buttons = null;
      this.codeTexts = null;
      System.gc();
   }

   private void createMenu() {
      try {
         this.menu = ControlLayout.create(1, new int[]{14, 1, 8, -1, 8, 10}, new int[]{10, -1, 10}, 128, 160, (byte)0, (byte)0);
         // The layout reports to this state, but onItemSelected is empty; selection is acted on in
         // onKeyPressed.
         this.menu.listener = this;
         this.menu.addControl(4, 100, 10, -1, 0, 1, 18, 18, null, TextConstants.moreGames, 0, 0);
      } catch (Exception e) {
         System.out.println("wyjatek podczas create menu more games");
         e.printStackTrace();
      }
   }

   private void updateButtonStates() {
      // Both buttons are reset and only the one equal to selectedIndex gets state 1; after init
      // sets -1, neither is lit.
      this.menu.controls[this.firstButtonIndex].state = 0;
      this.menu.controls[this.selectButtonIndex].state = 0;
      if(this.menu.selectedIndex == this.firstButtonIndex) {
         this.menu.controls[this.firstButtonIndex].state = 1;
      }

      if(this.menu.selectedIndex == this.selectButtonIndex) {
         this.menu.controls[this.selectButtonIndex].state = 1;
      }
   }

   public final void pollInput() {
      int keyStates;
      // Held keys are polled as bits: 32 and 4 are GameCanvas RIGHT_PRESSED and LEFT_PRESSED.
      keyStates = ((GameCanvas) this.manager).getKeyStates();

      if((keyStates & 32) != 0 && !this.codeVisible) {
         if(this.scrollDelay <= 0) {
            // Right wraps 3 to 0 and left wraps 0 to 3; both wait for scrollDelay to reach zero
            // and are ignored while a code text shows.
            this.currentPage = this.currentPage < 3?this.currentPage + 1:0;
            this.scrollDelay = 500;
         }
      }

      if((keyStates & 4) != 0 && !this.codeVisible) {
         if(this.scrollDelay <= 0) {
            this.currentPage = this.currentPage > 0?this.currentPage - 1:3;
            this.scrollDelay = 500;
         }

      }
  }
   
   public final void setPaused(boolean b) {
      super.setPaused(b);
   }
   
}

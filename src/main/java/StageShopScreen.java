/*
 * Runs four list screens that share one lazily created object: a chapter purchase list, an in-game
 * shop panel, a save-slot contract list and a two-row option list. Each screen has an update
 * method that reacts to at most one key or tap per call and moves a small state byte, and a paint
 * method that picks its title bar and button prompts from that same byte. Purchases go out through
 * MenuManager's callback with a state-5 wait, and the answer returns through onPurchaseAnswer. The
 * shop panel's entry and exit are driven by panelMover's direction in tick, and pendingAction
 * decides what is drawn behind the panel and what runs once it has left. The list cursors must be
 * built (initLevelSelector, initContractSelector, enter) and the contract labels made
 * (initContractLabels) before the matching update or paint runs, since those methods dereference
 * them without checks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import common.menu.GridCursor;
import app.game.Atlas;
import app.game.CellGrid;
import app.game.GameCanvas;
import app.game.GraphicsUtil;
import engine.core.SpriteData;
import app.game.Rect;
import app.game.ResourceLoader;
import app.game.Sprite;
import app.game.Utils;
import app.input.Keys;
import engine.map.Viewport;
import app.progress.ColorUtil;
import app.progress.ColorGradient;

/**
 * Singleton holding the state of all four screens, so selections, phases and cursors persist
 * between visits rather than being rebuilt on each entry.
 */
public class StageShopScreen {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static StageShopScreen instance;

    /**
     * Its direction selects tick's branch, and its target coordinates place the shop panel in
     * paintShop.
     */
    private UnitMover panelMover;

    /**
     * Four copies of one corner sprite on frames 0 to 3; paintCorners draws them around the
     * selected row and advances their animation.
     */
    private Sprite topLeftCorner;
    private Sprite topRightCorner;
    private Sprite bottomLeftCorner;
    private Sprite bottomRightCorner;

    /**
     * Built by initLabels; no paint method shown here reads these two.
     */
    private ColorGradient titleLabel;
    private ColorGradient subtitleLabel;

    /**
     * Per-row frame tables used by refreshButtons: row i shows evenFrames[i] when selected and
     * oddFrames[i] otherwise, so row 2 shows frame 4 when selected and 5 when not. With four
     * entries they cover at most four rows.
     */
    public static final byte[] oddFrames = {1, 3, 5, 7};
    public static final byte[] evenFrames = {0, 2, 4, 6};
    /**
     * One sprite per purchase row; paint draws all of them, and refreshButtons indexes them up to
     * levelSelector's count, so the array needs at least that many entries.
     */
    public Sprite[] buttons;
    /**
     * Four purchase rows: row 0 buys all chapters, rows 1 to 3 buy chapters 1 to 3.
     */
    private GridCursor levelSelector;

    /**
     * Purchase screen state: 1 list, 2 success notice, 3 refusal or failure notice, 4 waiting for
     * the player to confirm after a billing answer, 5 waiting for that answer.
     */
    private byte state; // 1 = stage select
    /**
     * Request id received in onPurchaseAnswer and checked with isUnlocked when the player confirms
     * in state 4.
     */
    private int pendingLevel;
    /**
     * 1 means the shop opened over the pause menu, 2 over live play; paintShop and
     * applyPendingAction branch on it.
     */
    private byte pendingAction;
    /**
     * Shop phase: 1 item list, 2 thanks after a purchase, 3 notice, 4 asking to confirm the spend.
     */
    private byte menuPhase;
    /**
     * Five entries, one per tierButtons sprite and per Prices.costs slot.
     */
    private GridCursor tierSelector;
    private Sprite[] tierButtons;
    /**
     * 1 loads a slot from the main menu, 2 signs a slot from a checkpoint, 3 signs a slot from a
     * portal.
     */
    private byte contractMode;
    /**
     * Contract step for modes 2 and 3: 1 slot list, 2 overwrite confirmation, 3 signed notice.
     */
    private byte contractStep;
    /**
     * Mark drawn at the left of every option row and of active contract slots.
     */
    private Image indicatorImage;
    private GridCursor contractSelector;
    /**
     * subLabel's length is subtracted from each row's black fill so the gradient fits under it;
     * mainLabel is drawn over the top of the same area.
     */
    private ColorGradient subLabel;
    private ColorGradient mainLabel;

    /**
     * Two rows, built in the constructor so resetOptions and updateOptions work without a separate
     * init call.
     */
    private GridCursor optionCursor;

    /**
     * Left edge of list rows; row width is screenWidth - 36, leaving this margin on both sides.
     */
    private static final int MARGIN = 18;
    /**
     * Top of the contract list; purchase rows start 10 pixels lower.
     */
    private static final int SCREEN_TOP = 112;

    private StageShopScreen() {
        this.optionCursor = new GridCursor(2, 2);
        this.panelMover = new UnitMover();
        // The panel starts centred horizontally, 16 pixels above the bottom of the screen.
        this.panelMover.setPosition(GameCanvas.halfScreenWidth, GameCanvas.screenHeight - 16);
        // The lists' art: the mark of a used row and the four blinking corner marks of the selected row.
        Atlas[] entries = new ResourceLoader("/r12", false).loadAll(new String[] {"listIndicator.png", "listCorner.png", "listCorner.sprite"});
        // Entries come back in the order of the requested names: indicator image, corner image,
        // corner sprite data.
        this.indicatorImage = entries[0].toImage();
        Image cornerImage = entries[1].toImage();
        SpriteData cornerData = new SpriteData(entries[2]);
        // Frames 0 to 3 give top-left, top-right, bottom-left and bottom-right, matching the
        // positions used in paintCorners.
        this.topLeftCorner = new Sprite(cornerImage, cornerData);
        this.topRightCorner = new Sprite(cornerImage, cornerData);
        this.topRightCorner.setFrame(1);
        this.bottomLeftCorner = new Sprite(cornerImage, cornerData);
        this.bottomLeftCorner.setFrame(2);
        this.bottomRightCorner = new Sprite(cornerImage, cornerData);
        this.bottomRightCorner.setFrame(3);
    }

    public static StageShopScreen getInstance() {
        // Lazy creation means the constructor's resource loading happens on the first request for
        // the screen.
        if (instance == null) {
            instance = new StageShopScreen();
        }
        return instance;
    }

    public void initLabels() {
        // Both gradients fade from 50 percent alpha to fully transparent.
        int fromAlpha = ColorUtil.percentToAlpha(50);
        int toAlpha = ColorUtil.percentToAlpha(0);
        this.subtitleLabel = new ColorGradient(13, false);
        this.subtitleLabel.setColors(0x00FFFFFF, 0x00FFFFFF);
        this.subtitleLabel.setAlphaRange(fromAlpha, toAlpha);

        // Second gradient, 8 long, running between two dark colours with the flag set to true.
        this.titleLabel = new ColorGradient(8, true);
        this.titleLabel.setColors(0x070806, 0x3F403F);
    }

    public void initLevelSelector() {
        // Must run before refreshAndShow, since refreshButtons and handleStageSelect read
        // levelSelector directly.
        levelSelector = new GridCursor(4, 4);
    }

    private void setState(byte state) {
        this.state = state;
    }

    public void refreshAndShow() {
        // Frames are set before the state changes so the first paint already highlights the
        // selected row.
        refreshButtons();
        setState((byte) 1);
    }

    public void update() {
        // State 5 has no case, so input is ignored while a purchase answer is pending; only
        // onPurchaseAnswer leaves it.
        switch (state) {
            case 1:
                handleStageSelect();
                break;
            case 2:
                returnToIdle();
                break;
            case 3:
                resetToIdle();
                break;
            case 4:
                handleEnableLevel();
                break;
        }
    }

    private void handleStageSelect() {
        // Only one input is handled per call, checked in the order up, down, confirm, cancel.
        if (GameCanvas.controller.isPressed(Keys.UP)) {
            levelSelector.moveUp(1);
            // Each cursor move re-picks every row's frame so the highlight follows the selection.
            refreshButtons();
        } else if (GameCanvas.controller.isPressed(Keys.DOWN)) {
            levelSelector.moveDown(1);
            refreshButtons();
        } else if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
            // The selected row chooses which purchase rule applies.
            switch (levelSelector.getSelected()) {
                case 0:
                    handleBuyAll();
                    break;
                case 1:
                    handleBuyStageOne();
                    break;
                case 2:
                    handleBuyStageTwo();
                    break;
                case 3:
                    handleBuyStageThree();
                    break;
            }
        } else if (GameCanvas.controller.isPressed(Keys.CANCEL) || MenuManager.getInstance().isTapped(Keys.CANCEL)) {
            // Leaves for the main menu without changing state, so a later refreshAndShow resets it
            // to 1.
            MenuManager.getInstance().enterMainMenu();
        }
    }

    /**
     * Buying all counts the chapters already bought to decide whether anything is left and which
     * request argument to send.
     */
    private void handleBuyAll() {
        boolean purchasedStage1 = StageProgress.getInstance().isPurchased(1);
        boolean purchasedStage2 = StageProgress.getInstance().isPurchased(2);
        boolean purchasedStage3 = StageProgress.getInstance().isPurchased(3);
        int purchasedCount = 0;
        if (purchasedStage1) {
            purchasedCount++;
        }
        if (purchasedStage2) {
            purchasedCount++;
        }
        if (purchasedStage3) {
            purchasedCount++;
        }
        // All three bought: the notice state 3 waits for confirm and sends no request.
        if (purchasedCount == 3) {
            // Nothing left to buy.
            MenuManager.getInstance().setTitle("您已经购买过所有关卡，不需要再次购买。");
            setState((byte) 3);
        } else {
            // The argument is 2 when exactly two chapters are already bought and 4 otherwise; with
            // chapters 1 and 2 bought the call is onSelect(4, 2), with none bought onSelect(4, 4).
            int stageId = 4;
            if (purchasedCount == 2) {
                stageId = 2;
            }
            MenuManager.getInstance().setTitle("请等待……");
            // State 5 shows only the title bar and blocks input until onPurchaseAnswer moves the
            // screen on.
            setState((byte) 5);
            MenuManager.getInstance().callback.onSelect(4, stageId);
        }
    }

    /**
     * Chapter 1 has no prerequisite; an unbought chapter 1 sends request 5.
     */
    private void handleBuyStageOne() {
        if (StageProgress.getInstance().isPurchased(1)) {
            MenuManager.getInstance().setTitle("您已经购买过本关，不需要再次购买。");
            setState((byte) 3);
        } else {
            MenuManager.getInstance().setTitle("请等待……");
            setState((byte) 5);
            MenuManager.getInstance().callback.onSelect(5, 2);
        }
    }

    private void handleBuyStageTwo() {
        if (StageProgress.getInstance().isPurchased(2)) {
            MenuManager.getInstance().setTitle("您已经购买过本关，不需要再次购买。");
            setState((byte) 3);
        } else if (!StageProgress.getInstance().isPurchased(1)) {
            MenuManager.getInstance().setTitle("开启第一大关【玛雅神殿】之后，才能开启本关【祭祀圣井】。");
            setState((byte) 3);
        } else {
            MenuManager.getInstance().setTitle("请等待……");
            setState((byte) 5);
            MenuManager.getInstance().callback.onSelect(6, 2);
        }
    }

    private void handleBuyStageThree() {
        if (StageProgress.getInstance().isPurchased(3)) {
            MenuManager.getInstance().setTitle("您已经购买过本关，不需要再次购买。");
            setState((byte) 3);
        } else if (!StageProgress.getInstance().isPurchased(2)) {
            MenuManager.getInstance().setTitle("开启第二大关【祭祀圣井】之后，才能开启本关【神罚之地】。");
            setState((byte) 3);
        } else {
            MenuManager.getInstance().setTitle("请等待……");
            setState((byte) 5);
            MenuManager.getInstance().callback.onSelect(7, 2);
        }
    }

    /** The billing answer to purchase request id: the waiting list moves on to state 4. */
    public void onPurchaseAnswer(int id) {
        // The id is kept for the isPaid check made when the player confirms in state 4.
        this.pendingLevel = id;
        setState((byte) 4);
    }

    private void handleEnableLevel(){
        // Confirm asks the callback whether the answered request was paid; only then is progress
        // changed, based on the row still selected, since movement is blocked in states 4 and 5.
        if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
            if (isUnlocked(this.pendingLevel)) {
                switch (levelSelector.getSelected()) {
                    case 0:
                        // Row 0 unlocks every chapter at once; rows 1 to 3 unlock only their own
                        // chapter.
                        StageProgress.getInstance().unlockAll();
                        break;
                    case 1:
                        StageProgress.getInstance().unlockStage(1);
                        break;
                    case 2:
                        StageProgress.getInstance().unlockStage(2);
                        break;
                    case 3:
                        StageProgress.getInstance().unlockStage(3);
                        break;
                }
                MenuManager.getInstance().setTitle("开启关卡成功，感谢您的支持，我们会做的更好！");
                // Success shows a thank-you title, and state 2 returns to the list on the next
                // confirm.
                setState((byte) 2);
            } else {
                MenuManager.getInstance().setTitle("很抱歉，开启关卡失败。请检查手机后重试。");
                setState((byte) 3);
            }
        } else if (GameCanvas.controller.isPressed(Keys.CANCEL) || MenuManager.getInstance().isTapped(Keys.CANCEL)) {
            // Cancel returns to the list without unlocking anything or clearing pendingLevel.
            setState((byte) 1);
        }
    }


    /**
     * Success notice: confirm goes back to the list.
     */
    private void returnToIdle() {
        if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
            setState((byte) 1);
        }
    }

    /**
     * Refusal or failure notice: confirm goes back to the list, the same as returnToIdle.
     */
    private void resetToIdle() {
        if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
            setState((byte) 1);
        }
    }

    /**
     * Gives the selected row its highlighted frame and every other row its plain frame from the
     * tables above.
     */
    private void refreshButtons() {
        int selected = levelSelector.getSelected();
        int count = levelSelector.getCount();
        for (int i = 0; i < count; i++) {
            // With row 1 selected, the frames become 1, 2, 5, 7 for rows 0 to 3.
            byte frame = (i == selected) ? evenFrames[i] : oddFrames[i];
            buttons[i].setFrame(frame);
        }
    }

    /**
     * Rows are stacked 40 pixels apart from SCREEN_TOP + 10, so at y 122, 162, 202 and 242.
     */
    public void paint(Graphics g) {
        GraphicsUtil.fillBackground(g);
        MenuManager.getInstance().drawLogo(g);
        // The four rows: all chapters, then chapters 1 to 3; refreshButtons picks their frames.
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].drawAt(g, GameCanvas.halfScreenWidth, SCREEN_TOP + 10 + i * 40);
        }
        // The overlay follows state: states 2 to 5 show the title bar with the message set by the
        // handlers, and state 5 has no button prompts because it accepts no input.
        switch (state) {
            case 1:
                MenuManager.getInstance().drawButton(g, (byte) 1, (byte) 1);
                MenuManager.getInstance().drawButton(g, (byte) 2, (byte) 2);
                break;
            case 2:
                MenuManager.getInstance().drawTitleBar(g);
                MenuManager.getInstance().drawButton(g, (byte) 1, (byte) 1);
                break;
            case 3:
                MenuManager.getInstance().drawTitleBar(g);
                MenuManager.getInstance().drawButton(g, (byte) 1, (byte) 1);
                break;
            case 4:
                MenuManager.getInstance().drawTitleBar(g);
                MenuManager.getInstance().drawButton(g, (byte) 1, (byte) 1);
                MenuManager.getInstance().drawButton(g, (byte) 2, (byte) 2);
                break;
            case 5:
                MenuManager.getInstance().drawTitleBar(g);
                break;
        }
    }

    /**
     * Draws the four corner sprites, then advances each one, so the blink speed follows the paint
     * rate.
     */
    private void paintCorners(Graphics g, int x1, int y1, int x2, int y2) {
        topLeftCorner.drawAt(g, x1, y1);
        topRightCorner.drawAt(g, x2, y1);
        bottomLeftCorner.drawAt(g, x1, y2);
        bottomRightCorner.drawAt(g, x2, y2);
        topLeftCorner.nextStep();
        topRightCorner.nextStep();
        bottomLeftCorner.nextStep();
        bottomRightCorner.nextStep();
    }

    /**
     * Must be set before enter, since paintShop draws the background from it and the panel's exit
     * in tick acts on it.
     */
    public void setPendingAction(byte action) {
        pendingAction = action;
    }

    private void setMenuPhase(byte phase) {
        menuPhase = phase;
    }

    /**
     * Builds the five item sprites from prop images 0, 2, 3, 8 and 9; index i here must match
     * Prices.costs[i], shopDescs[i] and case i of the tier handlers and handleUseMilk.
     */
    public void enter() {
        this.tierSelector = new GridCursor(5, 3);

        Image[] images = GameController.propImages;
        SpriteData[] levels = GameController.propSpriteData;

        this.tierButtons = new Sprite[5];
        tierButtons[0] = new Sprite(images[0], levels[0]);
        tierButtons[1] = new Sprite(images[2], levels[2]);
        tierButtons[2] = new Sprite(images[3], levels[3]);
        tierButtons[3] = new Sprite(images[8], levels[8]);
        tierButtons[4] = new Sprite(images[9], levels[9]);

        refreshTierButtons();

        // Shows the overlay, opens the list phase, then starts the panel moving in; tick finishes
        // the motion.
        GameController.getInstance().showOverlay();

        setMenuPhase((byte) 1);

        this.panelMover.moveLeft();
    }

    /**
     * Runs the HUD and touch border every call, then branches on the panel's direction: 1 accepts
     * shop input, 2 and 3 advance the panel's motion.
     */
    public void tick() {
        GameController.getInstance().updateHudWidgets();
        GameController.getInstance().updateTouchBorder();
        switch (panelMover.getDirection()) {
            case 1:
                handleMenuPhase();
                break;
            case 2:
                // When the entering motion reaches direction 1, one screen shake starts, so input
                // is accepted only after the panel has settled.
                panelMover.commitAnchor(false);
                if (panelMover.getDirection() == 1) {
                    GameController.startShake(
                            GameController.getInstance().screenShake,
                            GameController.getInstance().camera,
                            1,
                            false
                    );
                }
                break;
            case 3:
                // When the leaving motion reaches direction 0, the game resumes and the action
                // saved by setPendingAction is applied.
                panelMover.commitAlternateAnchor(false);
                if (panelMover.getDirection() == 0) {
                    GameController.getInstance().resumeGame();
                    applyPendingAction();
                }
                break;
        }
    }

    /**
     * Input in the shop runs only while the panel is settled; menuPhase picks the handler.
     */
    private void handleMenuPhase() {
        switch (menuPhase) {
            case 1:
                handleTierSelect();
                break;
            case 2:
                handleMilkReturn();
                break;
            case 3:
                handleMilkDecline();
                break;
            case 4:
                handleUseMilk();
                break;
        }
    }

    /**
     * Moving refreshes the item frames, confirm runs the chosen item's checks, and cancel starts
     * the panel's exit.
     */
    private void handleTierSelect() {
        if (GameCanvas.controller.isPressed(Keys.UP)) {
            tierSelector.moveUp(1);
            refreshTierButtons();
        } else if (GameCanvas.controller.isPressed(Keys.DOWN)) {
            tierSelector.moveDown(1);
            refreshTierButtons();
        } else if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
            switch (tierSelector.getSelected()) {
                case 0:
                    handleHpTier();
                    break;
                case 1:
                    handleSpTier();
                    break;
                case 2:
                    handleAttackTier();
                    break;
                case 3:
                    handleFriendTier();
                    break;
                case 4:
                    handleStrengthTier();
                    break;
            }
        } else if (GameCanvas.controller.isPressed(Keys.CANCEL) || MenuManager.getInstance().isTapped(Keys.CANCEL)) {
            // Only starts the exit; tick resumes the game once the panel has gone.
            panelMover.moveUp();
        }
    }

    /**
     * Any value other than 1 or 2 does nothing after the panel leaves.
     */
    private void applyPendingAction() {
        switch (pendingAction) {
            case 1:
                GameController.getInstance().pause();
                break;
            case 2:
                GameController.getInstance().resumeGame();
                break;
        }
    }

    private void refreshTierButtons() {
        int selected = tierSelector.getSelected();
        int count = tierSelector.getCount();

        for (int i = 0; i < count; i++) {
            // Selected item uses frame 0, the others frame 1.
            int frame = (i == selected) ? 0 : 1;
            tierButtons[i].setFrame(frame);
        }
    }

    /**
     * Asks for confirmation; phase 4 runs handleUseMilk on the next input.
     */
    private void askUseMilk() {
        MenuManager.getInstance().setTitle("您确定要用牛奶来换取这个吗？");
        setMenuPhase((byte) 4);
    }

    private boolean canAfford(int cost) {
        // Integer division makes this true exactly when coins reach the cost: 99 / 100 is 0 so
        // false, 100 / 100 is 1 so true.
        return GameController.getInstance().player.getCoins() / cost >= 1;
    }

    /**
     * Phase 3 shows the message until confirm returns to the list.
     */
    private void showMessageAndIdle(String message) {
        MenuManager.getInstance().setTitle(message);
        setMenuPhase((byte) 3);
    }

    private void showNotEnough() {
        MenuManager.getInstance().setTitle("抱歉，你的牛奶好像不能满足我的需求啊。");
        setMenuPhase((byte) 3);
    }

    /**
     * HP is sold only below the maximum, and only when the player can pay costs[0].
     */
    private void handleHpTier() {
        BattleScene scene = GameController.getInstance().player;
        if (scene.getValue() < scene.getMaxValue()) {
            if (canAfford(Prices.costs[0])) {
                askUseMilk();
            } else {
                showNotEnough();
            }
        } else {
            showMessageAndIdle("嘿，您的血量是满的！不如看看别的吧。");
        }
    }

    private void handleSpTier() {
        BattleScene scene = GameController.getInstance().player;
        // This item uses stat 0; the next one uses stat 1 with the same full-stat message.
        if (scene.getStat(0) < scene.getMaxStat(0)) {
            if (canAfford(Prices.costs[1])) {
                askUseMilk();
            } else {
                showNotEnough();
            }
        } else {
            showMessageAndIdle("嘿！看上去您并不需要这个，您的技能值很充足！");
        }
    }

    private void handleAttackTier() {
        BattleScene scene = GameController.getInstance().player;
        if (scene.getStat(1) < scene.getMaxStat(1)) {
            if (canAfford(Prices.costs[2])) {
                askUseMilk();
            } else {
                showNotEnough();
            }
        } else {
            showMessageAndIdle("嘿！看上去您并不需要这个，您的技能值很充足！");
        }
    }

    private void handleFriendTier() {
        // Refused when the action mode is already 2; handleStrengthTier does the same for mode 1.
        if (GameController.getInstance().player.getActionMode() == 2) {
            showMessageAndIdle("嘿，朋友。这您已经有了，可别贪心啊。");
        } else if (canAfford(Prices.costs[3])) {
            askUseMilk();
        } else {
            showNotEnough();
        }
    }

    private void handleStrengthTier() {
        if (GameController.getInstance().player.getActionMode() == 1) {
            showMessageAndIdle("嘿，朋友。您已经十分强壮了！");
        } else if (canAfford(Prices.costs[4])) {
            askUseMilk();
        } else {
            showNotEnough();
        }
    }

    /**
     * Coins are not checked again here: affordability was tested when the item was chosen, and
     * phase 4 is reached only through that check.
     */
    private void handleUseMilk() {

        if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
            BattleScene scene = GameController.getInstance().player;

            switch (tierSelector.getSelected()) {
                case 0:
                    // The prop's effect is triggered first, then that item's price is taken from
                    // the player.
                    GameController.createProp(EntityType.HP_ITEM).trigger();
                    scene.spendCoins(Prices.costs[0]);
                    break;
                case 1:
                    GameController.createProp(EntityType.SP_ITEM).trigger();
                    scene.spendCoins(Prices.costs[1]);
                    break;
                case 2:
                    GameController.createProp(EntityType.ATTACK_ITEM).trigger();
                    scene.spendCoins(Prices.costs[2]);
                    break;
                case 3:
                    GameController.createProp(EntityType.FRIEND_ITEM).trigger();
                    scene.spendCoins(Prices.costs[3]);
                    break;
                case 4:
                    GameController.createProp(EntityType.STRENGTH_ITEM).trigger();
                    scene.spendCoins(Prices.costs[4]);
                    break;
            }

            MenuManager.getInstance().setTitle("啊，谢谢您的牛奶，欢迎下次光临！");
            // Phase 2 thanks the player and returns to the list on confirm.
            setMenuPhase((byte) 2);
        } else if (GameCanvas.controller.isPressed(Keys.CANCEL) || MenuManager.getInstance().isTapped(Keys.CANCEL)) {
            // Cancel returns to the list without spending.
            setMenuPhase((byte) 1);
        }
    }

    /**
     * The scene behind the panel is the pause menu for pendingAction 1 or live play for 2; any
     * other value draws nothing behind it.
     */
    public void paintShop(Graphics g) {
        switch (pendingAction) {
            case 1:
                GameController.getInstance().paintPauseMenu(g);
                break;
            case 2:
                GameController.getInstance().updateCamera();
                GameController.getInstance().paintPlaying(g);
                break;
        }

        int selectedX = panelMover.getTargetX();
        int selectedY = panelMover.getTargetY();
        Viewport mapper = GameController.getInstance().overlayView;
        // The panel target is in overlay-view coordinates and is mapped to screen coordinates
        // before drawing.
        paintSlots(g, mapper.toScreenX(selectedX), mapper.toScreenY(selectedY));

        GameController.getInstance().paintStatusBar(g);
        MenuManager menu = MenuManager.getInstance();
        switch (menuPhase) {
            case 1:
                menu.drawButton(g, (byte) 1, (byte) 1);
                menu.drawButton(g, (byte) 2, (byte) 2);
                break;
            case 2:
                menu.drawTitleBar(g);
                menu.drawButton(g, (byte) 1, (byte) 1);
                break;
            case 3:
                menu.drawTitleBar(g);
                menu.drawButton(g, (byte) 1, (byte) 1);
                break;
            case 4:
                menu.drawTitleBar(g);
                menu.drawButton(g, (byte) 1, (byte) 1);
                menu.drawButton(g, (byte) 2, (byte) 2);
                break;
            case 5:
                MenuManager.getInstance().drawTitleBar(g);
                break;
        }
    }

    /**
     * Lays out the whole panel relative to (topX, topY): the shopkeeper 227 pixels above, two side
     * sprites 95 pixels to each side, the heading 204 above, and the item rows from 167 above.
     */
    private void paintSlots(Graphics g, int topX, int topY) {
        MenuManager menu = MenuManager.getInstance();
        Rect slateRect = menu.shopSlate.data.getCellRect(0, 0);
        // Colour set for the slate rectangle drawn on the next line.
        g.setColor(15440670);
        slateRect.drawAt(g, topX, topY);
        menu.shopSlate.drawTransformed(g, 0, 0, topX, topY);

        int baseX = topX;
        int baseY = topY - 227;
        menu.shopNpc.drawAt(g, baseX, baseY);
        menu.shopNpc.nextStep();
        int leftX = baseX - 95;
        int rightX = baseX + 95;
        int textY = baseY + 110;
        menu.shopNpcFrame2.drawAt(g, leftX, textY);
        menu.shopNpcFrame2.nextStep();
        menu.shopNpcFrame1.drawAt(g, rightX, textY);
        menu.shopNpcFrame1.nextStep();
        g.drawImage(menu.shopText, topX, topY - 204, Graphics.TOP | Graphics.HCENTER);

        int cursorX = topX;
        int cursorY = topY - 16;
        int bottomY = topY - 17;
        int selected = tierSelector.getSelected();
        // Scroll marks span items 0 to count - 1 and show the selected index.
        menu.drawScrollMarks(g, cursorX, cursorY, bottomY, 0, tierSelector.getCount() - 1, selected);

        int itemHeight = 42;
        int startIndex = tierSelector.getFirstVisible();
        int endIndex = tierSelector.getLastVisible();

        // Only the visible range is drawn, each row 42 pixels below the previous, counted from the
        // first visible item so that it sits at the top.
        for (int i = startIndex; i <= endIndex; i++) {
            int itemX = topX - 74;
            int itemY = topY - 167 + ((i - startIndex) * itemHeight);

            g.drawImage(menu.shopItemBorder, itemX, itemY, Graphics.TOP | Graphics.LEFT);
            tierButtons[i].drawAt(g, itemX + 17, itemY + 27);
            tierButtons[i].nextStep();

            g.drawImage(menu.slateFlute, itemX + 38, itemY + 33, Graphics.TOP | Graphics.LEFT);
            g.drawImage(MenuManager.getInstance().shopDescs[i], itemX + 38, itemY + 3, Graphics.TOP | Graphics.LEFT);

            int priceX = itemX + 140;
            int priceY = itemY + 30;
            // Price digits are right-aligned at itemX + 140 with no spacing between them.
            int[] digits = Utils.toDigits(Prices.costs[i]);
            int spacing = 0;
            // The price marker sits just left of the right-aligned digits.
            int markerX = priceX - CellGrid.widthOf(menu.numberFont.getTileWidth(), digits.length, spacing) - 1;
            int markerY = priceY;
            menu.numberFont.drawCells(g, digits, priceX, priceY, spacing, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawImage(menu.shopMarker, markerX, markerY, Graphics.BOTTOM | Graphics.RIGHT);

            // Only the selected item gets the touch border.
            if (i == selected) {
                GameController.getInstance().paintTouchBorder(g, itemX, itemY);
            }
        }
    }

    private void setContractStep(byte step) {
        this.contractStep = step;
    }

    /**
     * Slot count is read from progress each time this runs, so it has to run again when that count
     * changes.
     */
    public void initContractSelector() {
        int count = StageProgress.getInstance().getSlotCount();
        this.contractSelector = new GridCursor(count, 3);
    }

    /**
     * mainLabel fades white from 50 percent to transparent over 19; subLabel runs from black to a
     * dark grey over 12.
     */
    public void initContractLabels() {
        int fromAlpha = ColorUtil.percentToAlpha(50);
        int toAlpha = ColorUtil.percentToAlpha(0);
        this.mainLabel = new ColorGradient(19, false);
        this.mainLabel.setColors(0x00FFFFFF, 0x00FFFFFF);
        this.mainLabel.setAlphaRange(fromAlpha, toAlpha);

        this.subLabel = new ColorGradient(12, true);
        this.subLabel.setColors(0, 0x373536);
    }

    /**
     * Each entry restarts at the slot list, whichever mode is chosen.
     */
    public void startContract(byte menuMode) {
        this.contractMode = menuMode;
        setContractStep((byte) 1);
    }

    /**
     * Mode 1 loads slots; modes 2 and 3 share the sign flow and differ only when leaving and
     * committing.
     */
    public void updateContract() {
        switch (contractMode) {
            case 1:
                updateContractOne();
                break;
            case 2:
            case 3:
                handleContractStep();
                break;
        }
    }

    /**
     * Loading from the main menu: confirm on an empty slot does nothing; an active one starts that
     * mission.
     */
    private void updateContractOne() {
        if (GameCanvas.controller.isPressed(Keys.UP)) {
            contractSelector.moveUp(1);
        } else if (GameCanvas.controller.isPressed(Keys.DOWN)) {
            contractSelector.moveDown(1);
        } else if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
            GameState mission = getSelectedMission();
            if (mission.isActive()) {
                applyContract(mission);
            }
        } else if (GameCanvas.controller.isPressed(Keys.CANCEL) || MenuManager.getInstance().isTapped(Keys.CANCEL)) {
            MenuManager.getInstance().enterMainMenu();
        }
    }

    private void handleContractStep() {
        switch (contractStep) {
            case 1:
                if (GameCanvas.controller.isPressed(Keys.UP)) {
                    contractSelector.moveUp(1);
                } else if (GameCanvas.controller.isPressed(Keys.DOWN)) {
                    contractSelector.moveDown(1);
                } else if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
                    // An occupied slot needs a second confirmation in step 2; an empty one is
                    // signed at once.
                    GameState mission = getSelectedMission();
                    if (mission.isActive()) {
                        MenuManager.getInstance().setTitle("重新签订契约吗？这样会撕毁上次的契约。");
                        setContractStep((byte) 2);
                    } else {
                        commitContract(mission);
                        MenuManager.getInstance().setTitle("契约已成功签订，灵石会保佑您的。");
                        setContractStep((byte) 3);
                    }
                } else if (GameCanvas.controller.isPressed(Keys.CANCEL) || MenuManager.getInstance().isTapped(Keys.CANCEL)) {
                    // Cancel leaves without signing: mode 2 clears the checkpoint before resuming,
                    // mode 3 enters the portal's stage.
                    switch (contractMode) {
                        case 2:
                            GameController.getInstance().clearCheckpoint();
                            GameController.getInstance().resumeGame();
                            break;
                        case 3:
                            GameController.getInstance().enterPortalStage();
                            break;
                    }
                }
                break;
            case 2:
                if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
                    // Overwriting re-reads the selected slot, which cannot have moved since step 2
                    // ignores up and down.
                    commitContract(getSelectedMission());
                    MenuManager.getInstance().setTitle("契约已成功签订，灵石会保佑您的。");
                    setContractStep((byte) 3);
                } else if (GameCanvas.controller.isPressed(Keys.CANCEL) || MenuManager.getInstance().isTapped(Keys.CANCEL)) {
                    setContractStep((byte) 1);
                }
                break;
            case 3:
                // After signing, confirm leaves the same way as cancel, except that mode 2 does
                // not clear the checkpoint.
                if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
                    switch (contractMode) {
                        case 2:
                            GameController.getInstance().resumeGame();
                            break;
                        case 3:
                            GameController.getInstance().enterPortalStage();
                            break;
                    }
                }
                break;
        }
    }

    /**
     * The slot is looked up at the cursor each call, not cached.
     */
    private GameState getSelectedMission() {
        int selectedIndex = contractSelector.getSelected();
        return StageProgress.getInstance().getMission(selectedIndex);
    }

    /**
     * Closes the menu, installs one GameState built from the slot as the level state, queues a
     * second one built the same way, then enters the saved chapter and stage.
     */
    private void applyContract(GameState mission) {
        MenuManager.getInstance().closeMenu();
        GameState levelState = new GameState(mission);
        GameController.getInstance().setLevelState(levelState);
        GameState checkpointState = new GameState(mission);
        GameController.getInstance().queueMission(checkpointState);
        GameController.getInstance().enterStage(mission.chapter, mission.stage);
    }

    /**
     * Mode 2 saves the full run from the checkpoint and resets the player's stats; mode 3 saves a
     * fresh start at the portal's target.
     */
    private void commitContract(GameState mission) {
        switch (contractMode) {
            case 2:
                captureStats(mission);
                GameController.getInstance().player.resetAllStats();
                // The signed slot is kept as the portal's is (captureBaseStats).
                StageProgress.getInstance().save();
                break;
            case 3:
                captureBaseStats(mission);
                break;
        }
    }

    /**
     * Copies HP, every stat, the weapon id of each binding, the run counters and coins from the
     * player, and position and facing from the checkpoint walker, then queues the slot.
     */
    public void captureStats(GameState mission) {
        BattleScene scene = GameController.getInstance().player;
        mission.maxHp = scene.getMaxValue();
        mission.hp = scene.getValue();
        int statCount = BattleScene.getStatCount();
        mission.items = new short[statCount];
        for (int i = 0; i < statCount; i++) {
            mission.items[i] = scene.getStat(i);
        }
        int actionCount = scene.getBindingCount();
        mission.weapons = new int[actionCount];
        for (int i = 0; i < actionCount; i++) {
            mission.weapons[i] = scene.getBinding(i).weapon.id;
        }
        mission.score = scene.getKillCount();
        mission.maxCombo = scene.getMaxCombo();
        mission.health = scene.getCounter();
        mission.deaths = scene.getDeathCount();
        mission.coins = scene.getCoins();
        Walker player = GameController.getInstance().getCheckpoint();
        mission.posX = player.getPosX();
        mission.posY = player.getPosY();
        mission.facing = player.getDirection();
        mission.chapter = GameController.getInstance().chapter;
        mission.stage = GameController.getInstance().stage;
        // The id is narrowed to a byte before widening, so only values -128 to 127 keep their
        // value; 130 becomes -126.
        mission.checkpoint = (short) (byte) GameController.getInstance().getCheckpointId();
        player.requestNext();
        GameController.getInstance().queueMission(mission);
    }

    /**
     * Same capture as captureStats, but score, combo, counter and deaths start at 0, and position,
     * facing, chapter and stage come from the portal's target, so the slot resumes at the far side
     * of the portal.
     */
    private void captureBaseStats(GameState mission) {
        BattleScene scene = GameController.getInstance().player;
        mission.maxHp = scene.getMaxValue();
        mission.hp = scene.getValue();
        int statCount = BattleScene.getStatCount();
        mission.items = new short[statCount];
        for (int i = 0; i < statCount; i++) {
            mission.items[i] = scene.getStat(i);
        }
        int actionCount = scene.getBindingCount();
        mission.weapons = new int[actionCount];
        for (int i = 0; i < actionCount; i++) {
            mission.weapons[i] = scene.getBinding(i).weapon.id;
        }
        mission.score = 0;
        mission.maxCombo = 0;
        mission.health = 0;
        mission.deaths = 0;
        mission.coins = scene.getCoins();
        Walker player = GameController.getInstance().getPortal();
        mission.posX = player.getPosX();
        mission.posY = player.getPosY();
        mission.facing = player.getRemaining();
        mission.chapter = player.getTargetType();
        mission.stage = player.getTargetKey();
        mission.checkpoint = 0;
        // Saved here directly, since this path does not queue the slot.
        StageProgress.getInstance().save();
    }

    /**
     * Mode 1 gets a logo; modes 2 and 3 draw their prompts from contractStep.
     */
    public void paintContract(Graphics g) {
        switch (contractMode) {
            case 1:
                paintContractOne(g);
                break;
            case 2:
            case 3:
                paintContractSteps(g);
                break;
        }
    }

    private void paintContractOne(Graphics g) {
        GraphicsUtil.fillBackground(g);
        MenuManager.getInstance().drawLogo(g);
        paintContractList(g);
        int selected = contractSelector.getSelected();
        int lastIndex = contractSelector.getCount() - 1;
        // Scroll marks between y 109 and 293 span slots 0 to count - 1.
        MenuManager.getInstance().drawScrollMarks(g, GameCanvas.halfScreenWidth, 109, 293, 0, lastIndex, selected);
        MenuManager.getInstance().drawButton(g, (byte) 1, (byte) 1);
        MenuManager.getInstance().drawButton(g, (byte) 2, (byte) 2);
    }

    /**
     * No logo here; the step decides whether the title bar and the cancel prompt appear.
     */
    private void paintContractSteps(Graphics g) {
        GraphicsUtil.fillBackground(g);
        paintContractList(g);
        int selected = contractSelector.getSelected();
        int lastIndex = contractSelector.getCount() - 1;
        MenuManager.getInstance().drawScrollMarks(g, GameCanvas.halfScreenWidth, 109, 293, 0, lastIndex, selected);
        switch (contractStep) {
            case 1:
                MenuManager.getInstance().drawButton(g, (byte) 1, (byte) 1);
                MenuManager.getInstance().drawButton(g, (byte) 2, (byte) 2);
                break;
            case 2:
                MenuManager.getInstance().drawTitleBar(g);
                MenuManager.getInstance().drawButton(g, (byte) 1, (byte) 1);
                MenuManager.getInstance().drawButton(g, (byte) 2, (byte) 2);
                break;
            case 3:
                MenuManager.getInstance().drawTitleBar(g);
                MenuManager.getInstance().drawButton(g, (byte) 1, (byte) 1);
                break;
        }
    }

    /**
     * Visible slots stack from SCREEN_TOP every 64 pixels (50 row plus 14 gap), so the second
     * visible slot is at y 176; the corners frame the selected slot 2 pixels outside its box.
     */
    private void paintContractList(Graphics g) {
        int startX = MARGIN;
        int startY = SCREEN_TOP;
        int width = GameCanvas.screenWidth - 36;
        int itemHeight = 50;
        int itemSpacing = itemHeight + 14;
        int startIndex = contractSelector.getFirstVisible();
        int endIndex = contractSelector.getLastVisible();
        int selected = contractSelector.getSelected();
        for (int i = startIndex; i <= endIndex; i++) {
            paintContractRow(g, MARGIN, SCREEN_TOP + ((i - startIndex) * itemSpacing), width, itemHeight, StageProgress.getInstance().getMission(i), i + 1);
        }
        int markerX = 16;
        int markerRight = MARGIN + width + 2;
        int markerY = startY + ((selected - startIndex) * itemSpacing);
        paintCorners(g, markerX, markerY - 2, markerRight, markerY + itemHeight + 2);
    }

    /**
     * Draws the box, two short side lines centred on a 28-pixel span, and a black fill that stops
     * short of the bottom by subLabel's length; empty slots keep the dash placeholders.
     */
    private void paintContractRow(Graphics g, int x, int y, int width, int height, GameState mission, int number) {
        int iconSize = 28;
        int leftLineX = x - 1;
        int rightLineX = x + width;
        int lineTop = y + (height - iconSize) / 2;
        int lineBottom = lineTop + iconSize - 1;
        int infoX = x + 2;
        int infoWidth = width - 4;
        int infoY = y + 2;
        // For the 50-pixel rows and subLabel length 12 this gives 50 - 4 - 12 = 34 pixels of fill.
        int infoHeight = height - 4 - this.subLabel.getLength();
        int markerX = x + 2;
        int markerY = y + (height / 2);
        int title1X = x + 47;
        int title1Y = y + 4;
        int title2X = x + width - 37;
        int title2Y = title1Y;
        int row2X = x + 47;
        int row2Y = y + 19;
        int row3X = x + 68;
        int row3Y = row2Y;
        int row4X = row2X;
        int row4Y = y + 32;
        int row5X = row3X;
        int row5Y = row4Y;
        int goldTagX = x + width - 5;
        int goldTagY = y + height - 2;
        int goldX = x + width - 16;
        int goldY = goldTagY;

        g.setColor(0xB0B0B0);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawLine(leftLineX, lineTop, leftLineX, lineBottom);
        g.drawLine(rightLineX, lineTop, rightLineX, lineBottom);
        g.setColor(0);
        g.fillRect(infoX, infoY, infoWidth, infoHeight);
        this.subLabel.draw(g, infoX, infoY + infoHeight, infoWidth, false);

        String stageLabel = "----";
        String levelLabel = "--";
        String statLabel = "-/-";
        String spLabel = "-";
        String goldLabel = "----";
        boolean active = false;
        // Active slots show chapter and stage names, HP as current/max, the first stat and coins,
        // so an active slot needs a non-empty items array.
        if (mission.isActive()) {
            stageLabel = GameController.getInstance().getChapterName(mission.chapter);
            levelLabel = GameController.getInstance().getStageName(mission.chapter, mission.stage);
            statLabel = mission.hp + "/" + mission.maxHp;
            spLabel = "" + mission.items[0];
            goldLabel = "" + mission.coins;
            active = true;
        }
        if (active) {
            g.drawImage(indicatorImage, markerX, markerY, Graphics.VCENTER | Graphics.LEFT);
        }

        // Slot numbers shown are 1-based.
        GraphicsUtil.drawText(g, "" + number, x + 4, y + 4, 0x00FFF65E, 0x00000000, 20);

        g.setFont(GameCanvas.smallFont);
        g.setColor(0xDEDEBB);
        g.drawString(stageLabel, title1X, title1Y, 20);
        g.drawString(levelLabel, title2X, title2Y, 20);

        g.setColor(0xFFA03A);
        g.drawString("HP", row2X, row2Y, 20);
        g.drawString("SP", row4X, row4Y, 20);
        g.drawString("G", goldTagX, goldTagY, Graphics.BOTTOM | Graphics.RIGHT);

        g.setColor(0x7CFFFA);
        g.drawString(statLabel, row3X, row3Y, 20);
        g.drawString(spLabel, row5X, row5Y, 20);
        g.drawString(goldLabel, goldX, goldY, Graphics.BOTTOM | Graphics.RIGHT);
        // The small font is set only for this text and the default font is restored afterwards.
        g.setFont(GameCanvas.getFont());

        // Drawn last so the fade lies over the top of the row's text.
        this.mainLabel.draw(g, infoX, infoY, infoWidth, false);
    }

    /**
     * Payment status comes only from the menu callback, keyed by the request id.
     */
    public boolean isUnlocked(int index) {
        return MenuManager.getInstance().callback.isPaid(index);
    }

    /**
     * Thanks notice after a purchase: confirm returns to the item list.
     */
    private void handleMilkReturn() {
        if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
            setMenuPhase((byte) 1);
        }
    }

    /**
     * Refusal notice: confirm returns to the item list, the same as handleMilkReturn.
     */
    private void handleMilkDecline() {
        if (GameCanvas.controller.isPressed(Keys.CONFIRM) || MenuManager.getInstance().isTapped(Keys.CONFIRM)) {
            setMenuPhase((byte) 1);
        }
    }

    public void resetOptions() {
        optionCursor.reset();
    }

    /**
     * Keys only, with no tap checks: row 0 opens stage 1 and row 1 opens stage 2, both with the
     * flag true; cancel returns to the main menu.
     */
    public void updateOptions() {
        if (GameCanvas.controller.isPressed(Keys.UP)) {
            optionCursor.moveUp(1);
        } else if (GameCanvas.controller.isPressed(Keys.DOWN)) {
            optionCursor.moveDown(1);
        } else if (GameCanvas.controller.isPressed(Keys.CONFIRM)) {
            int selected = optionCursor.getSelected();
            if (selected == 0) {
                GameController.getInstance().openStage(1, true);
            } else if (selected == 1) {
                GameController.getInstance().openStage(2, true);
            }
        } else if (GameCanvas.controller.isPressed(Keys.CANCEL)) {
            MenuManager.getInstance().enterMainMenu();
        }
    }

    public void paintOverlay(Graphics g) {
        GraphicsUtil.fillBackground(g);
        MenuManager.getInstance().drawLogo(g);
        paintRows(g);
        MenuManager.getInstance().drawButton(g, (byte) 1, (byte) 1);
        // The second prompt uses code 4 instead of the 2 used by the other screens.
        MenuManager.getInstance().drawButton(g, (byte) 2, (byte) 4);
    }


    /**
     * Same layout as paintContractList but starting at y 137 and drawing no slot data.
     */
    private void paintRows(Graphics g) {
        int startX = MARGIN;
        int startY = 137;
        int width = GameCanvas.screenWidth - 36;
        int itemHeight = 50;
        int itemSpacing = itemHeight + 14;
        int startIndex = optionCursor.getFirstVisible();
        int endIndex = optionCursor.getLastVisible();
        int selected = optionCursor.getSelected();
        for (int i = startIndex; i <= endIndex; i++) {
            paintRow(g, MARGIN, 137 + ((i - startIndex) * itemSpacing), width, itemHeight, i + 1);
        }
        int markerX = 16;
        int markerRight = MARGIN + width + 2;
        int markerY = startY + ((selected - startIndex) * itemSpacing);
        paintCorners(g, markerX, markerY - 2, markerRight, markerY + itemHeight + 2);
    }

    /**
     * Every row shows the indicator and its number; the label and row number are centred between
     * the indicator's right edge and the right side line, and vertically by font height.
     */
    private void paintRow(Graphics g, int x, int y, int width, int height, int number) {
        int iconSize = 28;
        int leftLineX = x - 1;
        int rightLineX = x + width;
        int lineTop = y + (height - iconSize) / 2;
        int lineBottom = lineTop + iconSize - 1;
        int infoX = x + 2;
        int infoWidth = width - 4;
        int infoY = y + 2;
        int infoHeight = height - 4 - this.subLabel.getLength();
        int markerX = x + 2;
        int markerY = y + (height / 2);
        int title1X = (markerX + indicatorImage.getWidth() + rightLineX) / 2;
        int title1Y = y + ((height - GameCanvas.fontHeight) / 2);

        g.setColor(0xB0B0B0);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawLine(leftLineX, lineTop, leftLineX, lineBottom);
        g.drawLine(rightLineX, lineTop, rightLineX, lineBottom);
        g.setColor(0);
        g.fillRect(infoX, infoY, infoWidth, infoHeight);

        this.subLabel.draw(g, infoX, infoY + infoHeight, infoWidth, false);

        g.drawImage(indicatorImage, markerX, markerY, Graphics.VCENTER | Graphics.LEFT);
        GraphicsUtil.drawText(
                g,
                "" + number,
                x + 4,
                y + 4,
                0x00FFF65E,
                0x00000000,
                20
        );

        g.setColor(0xDEDEBB);
        g.drawString("精彩视频" + number, title1X, title1Y, Graphics.TOP | Graphics.HCENTER);

        this.mainLabel.draw(
                g,
                infoX,
                infoY,
                infoWidth,
                false
        );
    }
}

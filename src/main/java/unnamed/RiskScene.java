/*
 * Runs one field map of the game. It holds the map's board and the players, pets and buildings
 * placed on it, and it draws the field view with HUD bars, a minimap, a full-size overlay map and
 * a separate world map, picking which by the layer number given to paintLayer. The constructor
 * reads the map record, reuses a cached board when the stored version matches, and schedules up to
 * three tasks that process dispatches by id: chat updates, position reports to the server, and
 * lazy loading of the map image. Input arrives through handleKeyEvent and handleKeyCombo, where
 * taps, keys and stick moves end in requestMove or in direction changes on the local character.
 * Units sit in a per-scene table and in the static selectedUnits table, which outlives a scene so
 * restoreUnits can put them back on a new board, and dispose cancels the tasks and releases the
 * board and cached images.
 */
package unnamed;

import com.ea.engine.core.EncodedConstants;
import com.ea.engine.core.EventHandler;
import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements the engine's event handler for the paint and input callbacks, and Task so that
 * TaskWorker.incWorker can call process with the ids it was scheduled under; the static fields at
 * the end hold state shared by every instance, notably instance, overlayScene and selectedUnits.
 */
public final class RiskScene implements EventHandler, ProductLabels, Task, SceneNames {

    /**
     * Builds a scene with no board; process returns false and board drawing is skipped until
     * setBoard supplies one.
     */
    public RiskScene() {
    }

    public RiskScene(DataInputStream dataInputStream) {
        // The "map" record gives the id, the name, the "mapv" version, the "mpty" flag byte and
        // the "mnmp" image name that the rest of the class works from.
        DataRecord mapData = DataRecord.create(dataInputStream, "map", null);
        mapId = mapData.getId();
        mapName = mapData.getName();
        int cachedVersion = mapData.getInt2("mapv");
        try {
            // The cached "<name>.bord" resource is reused only when the board property stored for
            // this map name equals the record's version; otherwise board stays null until setBoard
            // is called, and an exception during the load is only logged.
            if (ActivityScreen.instance.getBoardProperty(this.mapName) == cachedVersion) {
                this.setBoard((Board) ResourceCache.instance.getClientResource(new StringBuffer().append(this.mapName).append(".bord").toString(), false));
            }
        } catch (Exception e) {
            Console.error("RiskScene.setBoard", e);
        }
        // mapFlags feeds isTown, hasFlagEight and hasFlagSixteen.
        this.mapFlags = mapData.getByte("mpty");
        this.mapBackgroundName = mapData.getString2("mnmp");
        // Task 258 sends the position and view reports and task 257 advances the chat layers; both
        // are dispatched by process, which does nothing while board is null.
        TaskWorker.incWorker.schedule(this, 258, 6000L, 4000L);
        TaskWorker.incWorker.schedule(this, 257, 6000L, 100L);
        // Task 259 loads the map image used by the minimap and overlay map; it is scheduled only
        // when the screen is not large.
        if (!MainMIDlet.isLargeScreen()) {
            TaskWorker.incWorker.schedule(this, 259, 5000L);
        }
    }

    // Scales progress / maxProgress onto 0..targetMax, never below 2 once not full.
    public static int scaleClamped(long progress, long maxProgress, int targetMax) {
        long max = targetMax;
        // A zero maximum is replaced by 1 so the division cannot fail, which makes any positive
        // progress with maxProgress 0 count as full. Example: progress 30, maxProgress 120,
        // targetMax 80 gives 80*30/120 = 20.
        long scaled = max * progress / (maxProgress == 0L ? 1L : maxProgress);
        // Progress above the maximum is capped at targetMax, so a bar is never drawn wider than
        // its widget.
        if (scaled >= max) {
            return targetMax;
        }
        // Zero or negative progress still yields 2, keeping a sliver of the bar visible: hp 0 of
        // 120 on an 80-pixel bar draws 2 pixels.
        if (scaled <= 0L) {
            return 2;
        }
        return (int) scaled;
    }

    /**
     * Fills the "npcst" panel of the given widget with one record per NPC that allows idling,
     * using the same filter as the map drawers. Each record holds the entity name under "left",
     * this map's id, and its tile position.
     */
    private void writeNpcState(Widget np) {
        LayoutPanel gi = (LayoutPanel) np.findByName("npcst");
        gi.invalidateAncestors();
        Vector entityObjs = this.board.getEntities();
        int count = entityObjs.size();
        for (int i = 0; i < count; ++i) {
            Renderable character = ((Piece) entityObjs.elementAt(i)).getScript();
            // Pieces with no script, players and ghost pets are skipped, so only map NPCs are
            // listed.
            if (character == null || character instanceof Player || character instanceof GhostCharacter) {
                continue;
            }
            Entity npc = (Entity) character;
            if (!npc.isIdleAllowed()) {
                continue;
            }
            // screenToTile takes view-relative pixels, so the view offset is subtracted from the
            // character's world position first.
            int[] tile = this.board.screenToTile(npc.getCharacterX() - this.board.getViewX(), npc.getCharacterY() - this.board.getViewY());
            DataRecord rec = new DataRecord();
            rec.setString("left", npc.getName());
            rec.setInt2("mapid", this.mapId);
            rec.setInt2("x", tile[0]);
            rec.setInt2("y", tile[1]);
            gi.addItem(rec);
        }
    }

    /**
     * Draws the chat layers over the scene in a fixed order: world first, then task and horn only
     * when no battle scene is current, then system messages on top. The font is switched for the
     * chat text and then set back to EncodedConstants.cipherState, the font paintLayer sets at its
     * start.
     */
    public static void renderBackdrop(Graphics graphics) {
        if (ChatManager.instance != null) {
            graphics.setFont(TextStyle.get(0, 0, 16));
            ChatManager.instance.renderWorld(graphics);
            if (BattleScene.current == null) {
                ChatManager.instance.renderTask(graphics);
                ChatManager.instance.renderHorn(graphics);
            }
            ChatManager.instance.renderSys(graphics);
            graphics.setFont(EncodedConstants.cipherState);
        }
    }

    /**
     * Shows the "load" frame and passes overlayScene, as it is at the time of the call, to its
     * "rik" widget as the listener in slot 3.
     */
    public static void startLoadScene(String txt) {
        Menu2 loadVirtualMenu = MainMIDlet.loadFrame("load", null);
        MainMIDlet.showWidget(loadVirtualMenu);
        ((ActionWidget) loadVirtualMenu.findByName("rik")).setListener(3, overlayScene);
        UiLoader.getCanvas().refresh();
        // Small screens get no animations; other screens fill one box, or four boxes on large
        // screens, named anmt0 up to anmt3.
        if (!MainMIDlet.isSmallScreen()) {
            int animCount = 1;
            if (MainMIDlet.isLargeScreen()) {
                animCount = 4;
            }
            // Fallback sprite name prefixes, one per box index; with the random suffix, box 2
            // loads either "rl_wj_m.anmt" or "rl_wj_f.anmt".
            String[] className = new String[]{"rl_sn_", "rl_ty_", "rl_wj_", "rl_ym_"};
            // The suffix is chosen once per call, so every fallback box on one load screen uses
            // the same "m" or "f" variant; "m" is picked when nextBounded(2) returns 1.
            String suffix = GeometryUtil.nextBounded(2) == 1 ? "m" : "f";
            int animIdx = 0;
            while (animIdx < animCount) {
                ContentBox cb = (ContentBox) loadVirtualMenu.findByName(new StringBuffer("anmt").append(animIdx).toString());
                // A random cached resource whose name starts with "mt_" is preferred, and it is
                // picked afresh for each box, so the boxes can show different sprites.
                AbstractResource cachedAnim = (AnimatedSprite) ResourceCache.instance.pickRandomResource("mt_");
                AnimatedSprite anim = null;
                if (cachedAnim != null) {
                    // The result of copyTo is what the box shows, at animation index 1 in content
                    // mode 0; the fallback branch uses mode 2 instead.
                    anim = (AnimatedSprite) cachedAnim.copyTo(null, false);
                    anim.setAnimIndex(1);
                    cb.setContent(anim);
                    cb.setMode(0);
                } else {
                    AnimatedSprite animRef = (AnimatedSprite) ResourceCache.instance.getResourceDirect(new StringBuffer().append(className[animIdx]).append(suffix).append(".anmt").toString());
                    anim = (AnimatedSprite) animRef.copyTo(null, false);
                    anim.setAnimIndex(1);
                    cb.setContent(anim);
                    cb.setMode(2);
                }
                ++animIdx;
            }
        }
        TextReflow desc = (TextReflow) loadVirtualMenu.findByName("_desc");
        // The description is replaced only for non-empty text, and only when the frame has a
        // "_desc" widget.
        if (!"".equals(txt) && desc != null) {
            desc.setText(txt);
        }
    }

    /**
     * Draws the full-size overlay map centred in a 300 by 300 area: an image 200 wide gets clipX
     * (300-200)>>1 = 50. World positions are scaled by image size over board size, so on a
     * 1600-pixel board a character at x 800 lands at 800*200/1600+50 = 150.
     */
    private void drawWorldMap(Graphics graphics) {
        // Nothing is drawn until the map image is no longer new and a board exists.
        if (this.mapSprite == null || this.mapSprite.isNew() || this.board == null) {
            return;
        }
        int imgW = this.mapSprite.getImage().getWidth();
        int imgH = this.mapSprite.getImage().getHeight();
        int clipX = 300 - imgW >> 1;
        int clipY = 300 - imgH >> 1;
        int worldW = this.board.pixelWidth;
        int worldH = this.board.pixelHeight;
        // The map name label is set once after each enterRiskMap or resumeRiskMap, which raise
        // mapNeedsRefresh; the flag stays raised until the "bmap" item is found.
        if (this.mapNeedsRefresh) {
            GameScreen widgetBmap = (GameScreen) ((Menu2) MainMIDlet.getWidget("risk")).getItem("bmap");
            if (widgetBmap != null) {
                ((EditBox) widgetBmap.findByName("mname")).setLabel(this.mapName);
                this.mapNeedsRefresh = false;
            }
        }
        ImageRenderer.drawImage(graphics, this.mapSprite.getImage(), 0, clipX, clipY, 20);
        graphics.setColor(83278);
        graphics.drawRect(clipX, clipY, imgW - 1, imgH);
        // Icons are fetched on first use and kept for the scene's lifetime. questIcon and sighIcon
        // are shared with drawMiniMap, so whichever method draws first loads them.
        if (this.questIcon == null) {
            this.questIcon = ResourceCache.instance.getResourceDirect("ui_s_00.cpng").getImage();
        }
        if (this.sighIcon == null) {
            this.sighIcon = ResourceCache.instance.getResourceDirect("ui_s_01.cpng").getImage();
        }
        if (this.npcIcon == null) {
            this.npcIcon = ResourceCache.instance.getResourceDirect("ui_s_npc.cpng").getImage();
        }
        if (this.playerIcon == null) {
            this.playerIcon = ResourceCache.instance.getResourceDirect("ui_s_p0.cpng").getImage();
        }
        if (this.playerIconSelected == null) {
            this.playerIconSelected = ResourceCache.instance.getResourceDirect("ui_s_p1.cpng").getImage();
        }
        if (this.playerIconDim == null) {
            this.playerIconDim = ResourceCache.instance.getResourceDirect("ui_s_p00.cpng").getImage();
        }
        if (this.playerIconDimSelected == null) {
            this.playerIconDimSelected = ResourceCache.instance.getResourceDirect("ui_s_p10.cpng").getImage();
        }
        Vector entities = this.board.getEntities();
        int entityCount = entities.size();
        for (int e = 0; e < entityCount; ++e) {
            Renderable obj = ((Piece) entities.elementAt(e)).getScript();
            // Same filter as writeNpcState: only scripted entities that are not players or pets
            // and that allow idling get a marker.
            if (obj == null || obj instanceof Player || obj instanceof GhostCharacter) continue;
            Entity be = (Entity) obj;
            if (!be.isIdleAllowed()) continue;
            int ex = be.getCharacterX() * imgW / worldW + clipX;
            int ey = be.getCharacterY() * imgH / worldH + clipY;
            // The entity's "icon" string picks the marker: "ques" and "sigh" have their own
            // images, and any other value uses the generic NPC icon.
            String charIcon = be.getString2("icon");
            if ("ques".equals(charIcon)) {
                ImageRenderer.drawImage(graphics, this.questIcon, 0, ex, ey, 3);
                continue;
            }
            if ("sigh".equals(charIcon)) {
                ImageRenderer.drawImage(graphics, this.sighIcon, 0, ex, ey, 3);
                continue;
            }
            ImageRenderer.drawImage(graphics, this.npcIcon, 0, ex, ey, 3);
        }
        // Players come from the static selectedUnits table, not from the scene's own table; the
        // local player gets the bright icons and all others the dim ones.
        Enumeration pe = selectedUnits.elements();
        while (pe.hasMoreElements()) {
            Player player = (Player) pe.nextElement();
            int px = player.getCharacterX() * imgW / worldW + clipX;
            int py = player.getCharacterY() * imgH / worldH + clipY;
            // (loopCount >> 3) & 1 flips every 8 worker loops, so player markers alternate between
            // the two icon sets and blink.
            if ((TaskWorker.incWorker.loopCount >> 3 & 1) == 1) {
                ImageRenderer.drawImage(graphics, player == Player.localPlayer ? this.playerIcon : this.playerIconDim, 0, px, py, 3);
                continue;
            }
            ImageRenderer.drawImage(graphics, player == Player.localPlayer ? this.playerIconSelected : this.playerIconDimSelected, 0, px, py, 3);
        }
        // pathCells holds tile coordinates. tileToScreen returns view-relative pixels, so the view
        // offset is added back before scaling onto the image, and each cell becomes a 2 by 2 dot.
        if (this.pathCells != null) {
            for (int p = 0; p < this.pathCells.length; ++p) {
                int[] scr = this.board.tileToScreen(this.pathCells[p][0], this.pathCells[p][1]);
                int ex2 = (scr[0] + this.board.getViewX()) * imgW / worldW + clipX;
                int ey2 = (scr[1] + this.board.getViewY()) * imgH / worldH + clipY;
                graphics.setColor(16711680);
                graphics.fillRect(ex2, ey2, 2, 2);
            }
        }
        // The path is dropped once isFinished holds for the local character, so it shows only
        // while that is false.
        if (Player.localPlayer.getCharacter().isFinished()) {
            this.pathCells = null;
        }
    }

    /**
     * Draws the minimap anchored to the bottom-right corner of smapButton. NPCs without a quest
     * or sigh icon get a 3x3 square with a shadow on its lower and right edges.
     */
    private void drawMiniMap(Graphics graphics) {
        // The minimap needs smapButton to place itself, plus the same loaded image and board as
        // the overlay map.
        if (ActivityScreen.instance.smapButton == null) {
            return;
        }
        if (this.mapSprite == null || this.mapSprite.isNew() || this.board == null) {
            return;
        }
        int imgW = this.mapSprite.getImage().getWidth();
        int imgH = this.mapSprite.getImage().getHeight();
        int worldW = this.board.pixelWidth;
        int worldH = this.board.pixelHeight;
        // The image's bottom-right corner lines up with the button's: a button at x 200 and 60
        // wide, with a 50-wide image, gives clipX 210.
        int clipX = ActivityScreen.instance.smapButton.x + ActivityScreen.instance.smapButton.width - imgW;
        int clipY = ActivityScreen.instance.smapButton.y + ActivityScreen.instance.smapButton.height - imgH;
        ImageRenderer.drawImage(graphics, this.mapSprite.getImage(), 0, clipX, clipY, 20);
        graphics.setColor(0);
        // The frame sits one pixel outside the image on every side.
        graphics.drawRect(clipX - 1, clipY - 1, imgW + 1, imgH + 1);
        if (this.questIcon == null) {
            // Unlike drawWorldMap, this method fetches the two icons through getResource; because
            // the fields are shared, whichever drawer runs first decides which call loads them.
            this.questIcon = ResourceCache.instance.getResource("ui_s_00.cpng").getImage();
        }
        if (this.sighIcon == null) {
            this.sighIcon = ResourceCache.instance.getResource("ui_s_01.cpng").getImage();
        }
        Vector entities = this.board.getEntities();
        int entityCount = entities.size();
        for (int e = 0; e < entityCount; ++e) {
            Renderable obj = ((Piece) entities.elementAt(e)).getScript();
            if (obj == null || obj instanceof Player || obj instanceof GhostCharacter) continue;
            Entity be = (Entity) obj;
            if (!be.isIdleAllowed()) continue;
            int ex = be.getCharacterX() * imgW / worldW;
            int ey = be.getCharacterY() * imgH / worldH;
            String charIcon = be.getString2("icon");
            if ("ques".equals(charIcon)) {
                ImageRenderer.drawImage(graphics, this.questIcon, 0, clipX + ex, ey + clipY, 3);
                continue;
            }
            if ("sigh".equals(charIcon)) {
                ImageRenderer.drawImage(graphics, this.sighIcon, 0, clipX + ex, ey + clipY, 3);
                continue;
            }
            int mx = clipX + ex;
            int my = clipY + ey;
            // The colour in use before the marker is restored afterwards, so later drawing is
            // unaffected.
            int savedColor = graphics.getColor();
            graphics.setColor(65535);
            graphics.fillRect(mx, my, 3, 3);
            graphics.setColor(0);
            graphics.drawLine(mx + 2, my, mx + 2, my + 2);
            graphics.drawLine(mx, my + 2, mx + 2, my + 2);
            graphics.setColor(savedColor);
        }
        // Only the local player is marked here, not the selectedUnits players shown on the overlay
        // map.
        int localX = Player.localPlayer.getCharacterX() * imgW / worldW;
        int localY = Player.localPlayer.getCharacterY() * imgH / worldH;
        // The marker switches between 4 and 3 pixels every 8 worker loops, which makes it pulse.
        int playerSize = (TaskWorker.incWorker.loopCount >> 3 & 1) == 1 ? 4 : 3;
        int px = localX + clipX;
        int py = localY + clipY;
        int savedColor = graphics.getColor();
        graphics.setColor(16776960);
        // The fill covers the inside and the four lines form a border without corners. At size 4
        // the fill is 2 by 2 at (px+1, py+1) and each side line is 2 pixels long; at size 3 the
        // fill and each line are a single pixel.
        graphics.fillRect(px + 1, py + 1, playerSize - 2, playerSize - 2);
        graphics.setColor(0);
        graphics.drawLine(px + 1, py, px + playerSize - 2, py);
        graphics.drawLine(px + 1, py + playerSize - 1, px + playerSize - 2, py + playerSize - 1);
        graphics.drawLine(px, py + 1, px, py + playerSize - 2);
        graphics.drawLine(px + playerSize - 1, py + 1, px + playerSize - 1, playerSize + py - 2);
        graphics.setColor(savedColor);
    }

    /**
     * Steps animFrameA backwards through 0, 1, 2, wrapping 0 to 2, while nextAnimFrameA wraps 2 to
     * 0; a value that starts in 0..2 stays there.
     */
    public static void prevAnimFrameA() {
        if (RiskScene.animFrameA == 0) {
            RiskScene.animFrameA = 2;
        } else {
            --RiskScene.animFrameA;
        }
    }

    public static void nextAnimFrameA() {
        if (RiskScene.animFrameA == 2) {
            RiskScene.animFrameA = 0;
        } else {
            ++RiskScene.animFrameA;
        }
    }

    /**
     * Same wrap-around for animFrameB; process sends 0 instead of idleValue in the view report
     * whenever animFrameB is 2.
     */
    public static void prevAnimFrameB() {
        if (RiskScene.animFrameB == 0) {
            RiskScene.animFrameB = 2;
        } else {
            --RiskScene.animFrameB;
        }
    }

    public static void nextAnimFrameB() {
        if (RiskScene.animFrameB == 2) {
            RiskScene.animFrameB = 0;
        } else {
            ++RiskScene.animFrameB;
        }
    }

    /**
     * Returns the Player for an id by reusing the local player or an entry in unitsById, and
     * otherwise creates a stub whose details arrive later: a (2, 15) message carrying the id is
     * queued with the new player as its handler. The result is stored in unitsById and, when
     * permanentRecall is set, also in the static selectedUnits table that restoreUnits reads.
     */
    public final Player getOrCreateUnit(int targetPlayerId, int attachPetId, boolean permanentRecall) {
        Hashtable source = this.unitsById;
        Player player;
        GhostCharacter gc;
        // The local player is checked first, so it is never replaced by a stub even when it is
        // missing from unitsById.
        if (Player.localPlayer.getId() == targetPlayerId) {
            player = Player.localPlayer;
            gc = player.getSidePet();
        } else {
            gc = null;
            player = null;
        }
        if (player == null) {
            player = (Player) source.get(new Integer(targetPlayerId));
            if (player != null) {
                gc = player.getSidePet();
            }
        }
        if (player == null) {
            player = new Player();
            player.setInt2("id", targetPlayerId);
            Packet pm = RiskScene.gameData.newMessage((byte) 2, (byte) 15).writeInt(targetPlayerId);
            pm.handler = player;
            pm.setValid(false).enqueue();
        }
        source.put(new Integer(player.getId()), player);
        if (permanentRecall) {
            RiskScene.selectedUnits.put(new Integer(player.getId()), player);
        }
        // attachPetId -1 detaches any side pet and takes its character off the board.
        if (attachPetId == -1) {
            if (player.getSidePet() != null) {
                this.board.removeEntity(player.getSidePet().getCharacter());
            }
            player.setSidePet((GhostCharacter) null);
        } else if (gc == null || gc.getId() != attachPetId) {
            if (gc != null) {
                this.board.removeEntity(gc.getCharacter());
            }
            gc = new GhostCharacter();
            if (gc.getId() != attachPetId) {
                gc.setInt2("id", attachPetId);
                player.setSidePet(gc);
                Packet pm = RiskScene.gameData.newMessage((byte) 13, (byte) 15).writeInt(attachPetId);
                pm.handler = gc;
                pm.setValid(false).enqueue();
            }
        }
        return player;
    }

    /**
     * Returns the label of the world-map node chosen by keys or taps, or an empty string when none
     * is selected, for example after unloadWorld.
     */
    public final String getSelectedNodeLabel() {
        if (this.selectedNode == null) {
            return "";
        }
        return this.selectedNode.getLabel();
    }

    /**
     * Does nothing while the local player is busy. When the character still has waypoints, the new
     * target is routed locally with findPath; only when it has none does a MoveRequest run, on a
     * new thread started by each such call.
     */
    public final void requestMove(int curTileX, int curTileY) {
        if (Player.localPlayer.busy) {
            return;
        }
        if (Player.localPlayer.getCharacter().getWaypoints() != null && !Player.localPlayer.getCharacter().getWaypoints().isEmpty()) {
            Player.localPlayer.getCharacter().findPath(curTileX, curTileY);
            return;
        }
        new Thread(new MoveRequest(this, curTileX, curTileY)).start();
    }

    @Override
    public final void paintLayer(int drawLayer, Graphics graphics, int clipX, int clipY) {
        graphics.setFont(EncodedConstants.cipherState);
        switch (drawLayer) {
            case 1: {
                // While an overlay scene is set, the whole field layer is skipped, HUD and chat
                // included.
                if (RiskScene.overlayScene != null) break;
                if (this.board != null) {
                    this.board.paint(graphics);
                }
                // The player and pet HUD is drawn only when blockedState is 0 and isFinished holds
                // for the local character.
                if (RiskScene.blockedState == 0 && Player.localPlayer != null && Player.localPlayer.getCharacter().isFinished()) {
                    if (ActivityScreen.instance.buttonP != null) {
                        ActivityScreen.instance.buttonP.paint(graphics);
                        if (Player.localPlayer != null) {
                            if (Player.localPlayer.avatarImage != null) {
                                Image portrait = Player.localPlayer.avatarImage;
                                // The portrait is centred on buttonT: its centre is the absolute x
                                // plus half the width, and likewise for y, drawn with anchor 3
                                // (HCENTER | VCENTER).
                                int hbx = ActivityScreen.instance.buttonT.getAbsoluteX();
                                int hbcx = (ActivityScreen.instance.buttonT.getWidth() >> 1) + hbx;
                                int hby = ActivityScreen.instance.buttonT.getAbsoluteY();
                                ImageRenderer.drawImage(graphics, portrait, 0, hbcx, (ActivityScreen.instance.buttonT.getHeight() >> 1) + hby, 3);
                            }
                            // Each bar image is cropped to a width from scaleClamped, so hp 30 of
                            // 120 on an 80-pixel widget shows 20 pixels; mp and experience are
                            // drawn the same way.
                            int hpWidth = ActivityScreen.instance.buttonU.getWidth();
                            int hp = Player.localPlayer.getHp();
                            int maxHp = Player.localPlayer.getMaxHp();
                            ImageRenderer.drawImageTransformed(graphics, RiskScene.healthBar, 0, 0, RiskScene.scaleClamped(hp, maxHp, hpWidth), RiskScene.healthBar.getHeight(), 0, ActivityScreen.instance.buttonU.getAbsoluteX(), ActivityScreen.instance.buttonU.getAbsoluteY(), 20);
                            int mpWidth = ActivityScreen.instance.buttonV.getWidth();
                            int mp = Player.localPlayer.getMp();
                            int maxMp = Player.localPlayer.getMaxMp();
                            ImageRenderer.drawImageTransformed(graphics, RiskScene.staminaBar, 0, 0, RiskScene.scaleClamped(mp, maxMp, mpWidth), RiskScene.staminaBar.getHeight(), 0, ActivityScreen.instance.buttonV.getAbsoluteX(), ActivityScreen.instance.buttonV.getAbsoluteY(), 20);
                            int expWidth = ActivityScreen.instance.buttonW.getWidth();
                            long rkExp = Player.localPlayer.getExp();
                            long rhExp = Player.localPlayer.getMaxExp();
                            ImageRenderer.drawImageTransformed(graphics, RiskScene.moraleBar, 0, 0, RiskScene.scaleClamped(rkExp, rhExp, expWidth), RiskScene.moraleBar.getHeight(), 0, ActivityScreen.instance.buttonW.getAbsoluteX(), ActivityScreen.instance.buttonW.getAbsoluteY(), 20);
                            BitmapFont font = ((TextWidget) ActivityScreen.instance.buttonX).getStyle();
                            if (font != null) {
                                // The grade is turned into text by appending it to an empty
                                // StringBuffer.
                                String rkt = new StringBuffer().append(Player.localPlayer.getGrade2()).toString();
                                int rtx = ActivityScreen.instance.buttonX.getAbsoluteX();
                                int rtcx = (ActivityScreen.instance.buttonX.width >> 1) + rtx;
                                int rty = ActivityScreen.instance.buttonX.getAbsoluteY();
                                font.drawTextAt(graphics, rkt, rtcx, (ActivityScreen.instance.buttonX.height >> 1) + rty, 3);
                            }
                            // Translating to buttonP's origin lets both panels paint in its local
                            // coordinates. The translation is undone right after, or all later
                            // drawing would be shifted.
                            if (Player.localPlayer.getQiane() > 0) {
                                int clx = ActivityScreen.instance.buttonP.getAbsoluteX();
                                int cly = ActivityScreen.instance.buttonP.getAbsoluteY();
                                graphics.translate(clx, cly);
                                if (ActivityScreen.instance.bankPanel != null) {
                                    ActivityScreen.instance.bankPanel.paint(graphics);
                                }
                                // The zone panel blinks for newbies, on the same 8-loop cycle used
                                // elsewhere.
                                if (ActivityScreen.instance.zonePanel != null && Player.localPlayer.isNewbie() && (TaskWorker.incWorker.loopCount >> 3 & 1) == 1) {
                                    ActivityScreen.instance.zonePanel.paint(graphics);
                                }
                                graphics.translate(-clx, -cly);
                            }
                        }
                    }
                    // The pet block repeats the player HUD with the alternate bar images and
                    // buttons B to G; it is drawn only when there is an active pet and buttonQ
                    // exists.
                    if (Player.localPlayer.getActivePet() != null && ActivityScreen.instance.buttonQ != null) {
                        CharacterStats pet = Player.localPlayer.getActivePet();
                        ActivityScreen.instance.buttonQ.paint(graphics);
                        int hpWidth = ActivityScreen.instance.buttonB.getWidth();
                        int hp = pet.getHp();
                        int maxHp = pet.getMaxHp();
                        ImageRenderer.drawImageTransformed(graphics, RiskScene.healthBarAlt, 0, 0, RiskScene.scaleClamped(hp, maxHp, hpWidth), RiskScene.healthBarAlt.getHeight(), 0, ActivityScreen.instance.buttonB.getAbsoluteX(), ActivityScreen.instance.buttonB.getAbsoluteY(), 20);
                        int mpWidth = ActivityScreen.instance.buttonC.getWidth();
                        int mp = pet.getMp();
                        int maxMp = pet.getMaxMp();
                        ImageRenderer.drawImageTransformed(graphics, RiskScene.staminaBarAlt, 0, 0, RiskScene.scaleClamped(mp, maxMp, mpWidth), RiskScene.staminaBarAlt.getHeight(), 0, ActivityScreen.instance.buttonC.getAbsoluteX(), ActivityScreen.instance.buttonC.getAbsoluteY(), 20);
                        int expWidth = ActivityScreen.instance.buttonD.getWidth();
                        long rkExp = pet.getExp();
                        long rhExp = pet.getMaxExp();
                        ImageRenderer.drawImageTransformed(graphics, RiskScene.moraleBarAlt, 0, 0, RiskScene.scaleClamped(rkExp, rhExp, expWidth), RiskScene.moraleBarAlt.getHeight(), 0, ActivityScreen.instance.buttonD.getAbsoluteX(), ActivityScreen.instance.buttonD.getAbsoluteY(), 20);
                        BitmapFont font2 = ((TextWidget) ActivityScreen.instance.buttonE).getStyle();
                        if (font2 != null) {
                            String st = new StringBuffer().append(pet.getGrade2()).toString();
                            int tx = ActivityScreen.instance.buttonE.getAbsoluteX();
                            int tcx = (ActivityScreen.instance.buttonE.width >> 1) + tx;
                            int ty = ActivityScreen.instance.buttonE.getAbsoluteY();
                            font2.drawTextAt(graphics, st, tcx, (ActivityScreen.instance.buttonE.height >> 1) + ty, 3);
                        }
                        if (pet.getQiane() > 0) {
                            int clx = ActivityScreen.instance.buttonQ.getAbsoluteX();
                            int cly = ActivityScreen.instance.buttonQ.getAbsoluteY();
                            graphics.translate(clx, cly);
                            if (ActivityScreen.instance.buttonF != null) {
                                ActivityScreen.instance.buttonF.paint(graphics);
                            }
                            if (ActivityScreen.instance.buttonG != null && Player.localPlayer.isNewbie() && (TaskWorker.incWorker.loopCount >> 3 & 1) == 1) {
                                ActivityScreen.instance.buttonG.paint(graphics);
                            }
                            graphics.translate(-clx, -cly);
                        }
                    }
                }
                if (RiskScene.showDebug) {
                    int loopCount = TaskWorker.incWorker.loopCount;
                }
                // The equipment notice image blinks over the status panel while equipsReady is
                // set.
                if (RiskScene.equipsReady && (TaskWorker.incWorker.loopCount >> 3 & 1) == 1) {
                    ImageRenderer.drawImage(graphics, ActivityScreen.instance.listPanel, 0, ActivityScreen.instance.statusPanel.getAbsoluteX(), ActivityScreen.instance.statusPanel.getAbsoluteY(), 20);
                }
                // The minimap is drawn only while hideDetails is 0.
                if (RiskScene.hideDetails == 0) {
                    this.drawMiniMap(graphics);
                }
                if (ActivityScreen.instance.bagPanel2 != null) {
                    ActivityScreen.instance.bagPanel2.paint(graphics);
                }
                // Large screens show the map name and tile coordinates as one string centred on
                // buttonPrice with anchor 17 (TOP | HCENTER). Other screens put the coordinates
                // right-aligned at buttonPrice's right edge and the map name right-aligned at
                // buttonN's right edge, both with anchor 24 (TOP | RIGHT).
                if (MainMIDlet.isLargeScreen()) {
                    if (ActivityScreen.instance.buttonPrice != null && Player.localPlayer != null) {
                        String s2 = new StringBuffer().append(this.mapName).append("(").append(Player.localPlayer.getCharacter().tileX).append(",").append(Player.localPlayer.getCharacter().tileY).append(")").toString();
                        int tx = ActivityScreen.instance.buttonPrice.getAbsoluteX();
                        ImageRenderer.drawText(graphics, s2, (ActivityScreen.instance.buttonPrice.getWidth() >> 1) + tx, ActivityScreen.instance.buttonPrice.getAbsoluteY(), 17, 0, 16777215, MainMIDlet.isLargeScreen() ? 60 : 40);
                    }
                } else {
                    BitmapFont font = ((TextWidget) ActivityScreen.instance.buttonX).getStyle();
                    if (Player.localPlayer != null && font != null && ActivityScreen.instance.buttonPrice != null) {
                        int tcx = ActivityScreen.instance.buttonPrice.getX() + ActivityScreen.instance.buttonPrice.getWidth();
                        int tcy = ActivityScreen.instance.buttonPrice.getY();
                        font.drawTextAt(graphics, new StringBuffer().append(Player.localPlayer.getCharacter().tileX).append("\uff0e ").append(Player.localPlayer.getCharacter().tileY).toString(), tcx, tcy, 24);
                    }
                    if (ActivityScreen.instance.buttonN != null) {
                        String text = this.mapName;
                        int tx = ActivityScreen.instance.buttonN.getAbsoluteX();
                        ImageRenderer.drawText(graphics, text, ActivityScreen.instance.buttonN.getWidth() + tx, ActivityScreen.instance.buttonN.getAbsoluteY(), 24, 0, 16777215, MainMIDlet.isLargeScreen() ? 60 : 40);
                    }
                }
                // The queue is processed and the chat layers drawn after the HUD, so the chat sits
                // over it.
                ActivityScreen.processQueue();
                RiskScene.renderBackdrop(graphics);
                // The on-screen stick is drawn only on large screens in mode 0. While dragging,
                // the base sits at the pad centre taken in handleKeyCombo and the knob is offset
                // by stickDX and stickDY, which are clamped there.
                if (MainMIDlet.isLargeScreen() && RiskScene.mode == 0) {
                    if (this.dragging) {
                        ImageRenderer.drawImage(graphics, ActivityScreen.instance.joystickBase.getImage(), 0, this.touchCenterX, this.touchCenterY, 3);
                        Image knob = ActivityScreen.instance.joystickKnob.getImage();
                        ImageRenderer.drawImage(graphics, knob, 0, this.stickDX + this.touchCenterX, this.stickDY + this.touchCenterY, 3);
                    } else {
                        Widget jwLeft = ActivityScreen.instance.joystickPad;
                        int wcx = jwLeft.getX() + jwLeft.getWidth() / 2;
                        int wcy = jwLeft.getY() + jwLeft.getHeight() / 2;
                        ImageRenderer.drawImage(graphics, ActivityScreen.instance.joystickIdleBase.getImage(), 0, wcx, wcy, 3);
                        ImageRenderer.drawImage(graphics, ActivityScreen.instance.joystickIdleKnob.getImage(), 0, wcx, wcy, 3);
                    }
                }
                // The tap marker plays at the target tile until isFinished holds for the local
                // character; then pendingTarget is cleared.
                if (ActivityScreen.instance.dianjiAnim != null && this.pendingTarget != null) {
                    int[] r = this.board.tileToScreen(this.pendingTarget[0], this.pendingTarget[1]);
                    ActivityScreen.instance.dianjiAnim.drawAt(graphics, r[0], r[1]);
                    ActivityScreen.instance.dianjiAnim.nextFrame();
                    if (Player.localPlayer.getCharacter().isFinished()) {
                        this.pendingTarget = null;
                    }
                }
                // The announcement shows while cursorFrame is positive and buttonOk exists.
                if (ActivityScreen.instance.buttonOk != null && RiskScene.cursorFrame > 0) {
                    ActivityScreen.announcement.paint(graphics);
                }
                // On screens that are neither large nor small the case ends here, and the tip
                // button below is not updated.
                if (!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen()) {
                    MainMIDlet.getInstance();
                    break;
                }
                // Visibility changes only when the shown state differs from the wanted one, so
                // setVisible is not called every frame.
                if (ActivityScreen.instance.buttonTip != null) {
                    boolean btipShow = ActivityScreen.instance.buttonTip.isVisible();
                    // A newbie is shown the tip while experience has reached the maximum; it is
                    // hidden otherwise.
                    if (Player.localPlayer.isNewbie()) {
                        if (Player.localPlayer.getExp() >= Player.localPlayer.getMaxExp() && !btipShow) {
                            ActivityScreen.instance.buttonTip.setVisible(true);
                            break;
                        }
                        if (Player.localPlayer.getExp() < Player.localPlayer.getMaxExp() && btipShow) {
                            ActivityScreen.instance.buttonTip.setVisible(false);
                        }
                        break;
                    }
                    if (btipShow) {
                        ActivityScreen.instance.buttonTip.setVisible(false);
                    }
                }
                break;
            }
            case 2: {
                // The world map is drawn only after enterWorldMap has built worldBoard;
                // unloadWorld clears it.
                if (this.worldBoard != null) {
                    this.worldBoard.paint(graphics);
                    if (this.shoutAnim != null) {
                        // Node positions are in world pixels, so the graphics are shifted by the
                        // negative view offset for the marker and shifted back before nextFrame.
                        // This uses selectedNode; enterWorldMap sets it together with shoutAnim,
                        // and unloadWorld clears both.
                        graphics.translate(-this.worldBoard.getViewX(), -this.worldBoard.getViewY());
                        this.shoutAnim.drawAt(graphics, this.selectedNode.getPixelX(), this.selectedNode.getPixelY());
                        graphics.translate(this.worldBoard.getViewX(), this.worldBoard.getViewY());
                        this.shoutAnim.nextFrame();
                    }
                }
                break;
            }
            case 4: {
                this.drawWorldMap(graphics);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Buildings are indexed by id for getBuilding and removeBuilding. The character joins the
     * board only if one exists, and setBoard does not add it later.
     */
    public final void registerBuilding(Entity building) {
        this.buildingsById.put(new Integer(building.getId()), building);
        if (this.board != null) {
            this.board.addEntity(building.getCharacter());
        }
    }

    /**
     * Adds the player's character to the board when one exists; the player is not stored in any
     * table here.
     */
    public final void focusUnit(Player player) {
        if (this.board != null) {
            this.board.addEntity(player.getCharacter());
        }
    }

    /**
     * Drops each unit whose id is missing from activeIds, taking it from selectedUnits when
     * targetSelected is set and from unitsById otherwise. The key and element enumerations are
     * advanced together, pairing each id with its player. For the per-scene table, a dropped
     * player other than the local one, and any side pet, gets updateCharacter before removal.
     */
    public final void syncUnits(Hashtable activeIds, boolean targetSelected) {
        Hashtable us = targetSelected ? RiskScene.selectedUnits : this.unitsById;
        Enumeration ens = us.keys();
        Enumeration enu = us.elements();
        while (ens.hasMoreElements()) {
            Integer id = (Integer) ens.nextElement();
            Player user = (Player) enu.nextElement();
            Player active = (Player) activeIds.get(new Integer(user.getId()));
            if (active != null) continue;
            if (!targetSelected) {
                if (user != Player.localPlayer) {
                    user.updateCharacter();
                }
                if (user.getSidePet() != null) {
                    user.getSidePet().updateCharacter();
                }
            }
            us.remove(id);
        }
    }

    /**
     * A null board is ignored and the current one is kept; a new board has its fade reset to 0
     * before it is used.
     */
    public final void setBoard(Board board) {
        if (board != null) {
            board.resetFade(0);
            this.board = board;
        }
    }

    /**
     * Makes nextUnit lead unit, adding the follower only once, and cancels any selection when unit
     * is the local character. A unit on the board more than one tile away on either axis jumps to
     * the leader's cell: leader (10,5) and unit (8,5) differ by 2 in x, so the unit moves, while
     * (9,6) stays.
     */
    public final void moveUnitTo(Piece nextUnit, Piece unit) {
        if (!nextUnit.containsFollower(unit)) {
            nextUnit.addFollower(unit);
        }
        if (unit == Player.localPlayer.getCharacter()) {
            this.cancelSelection();
        }
        if (this.board.containsEntity(unit)) {
            if (Math.abs(nextUnit.tileX - unit.tileX) > 1 || Math.abs(nextUnit.tileY - unit.tileY) > 1) {
                unit.moveToCell(nextUnit.tileX, nextUnit.tileY);
            }
        }
    }

    /**
     * true clears the static selectedUnits table shared across scenes; false clears only this
     * scene's unitsById.
     */
    public final void clearUnits(boolean arg0) {
        if (arg0) {
            RiskScene.selectedUnits.clear();
        } else {
            this.unitsById.clear();
        }
    }

    @Override
    public final boolean process(int taskId) {
        boolean bl = false;
        if (this.board == null) {
            return false;
        }
        switch (taskId) {
            case 257: {
                // Advances the four chat layers that renderBackdrop draws, when a ChatManager
                // exists.
                if (ChatManager.instance == null) break;
                ChatManager.instance.updateWorld();
                ChatManager.instance.updateTask();
                ChatManager.instance.updateHorn();
                ChatManager.instance.updateSys();
                break;
            }
            case 258: {
                Player player = Player.localPlayer;
                if (player == null) {
                    return bl;
                }
                // allowAction lets the report skip a tick: a call made while it is false only sets
                // it back to true. After a report it is cleared when the character isAlone, or is
                // on frame 2 with a side pet, so in those cases only every other tick sends.
                if (!this.allowAction) {
                    this.allowAction = true;
                    break;
                }
                if (player.getCharacter().isAlone() || player.getCharacter().getCurrentFrame() == 2 && player.getSidePet() != null) {
                    this.allowAction = false;
                }

                Piece unit = player.getCharacter();
                // The (3, 0) report carries the map id, then a step list, then the current tile,
                // or -1,-1 when board.canMoveTo rejects that tile.
                Packet pm = MainMIDlet.gameMenu.newMessage((byte) 3, (byte) 0);
                pm.flushed = true;
                pm.setValid(false);
                pm.writeInt(RiskScene.instance.mapId);
                int[] stmdg = null;
                // The history is read and cleared before the idle check, so steps recorded while
                // the player is not idle are dropped without being sent.
                Vector history = unit.getHistory();
                unit.clearHistory();
                // An idle player sends count+1, each history tile as two bytes, and then the
                // current tile; two history steps give 3 followed by six bytes. A player who is
                // not idle sends a single 0.
                if (player.isIdle()) {
                    int drno = 0;

                    if (history != null && history.size() > 0) {
                        drno = history.size();
                    }

                    pm.writeByte(drno + 1);

                    for (int dty = 0; dty < drno; ++dty) {
                        stmdg = (int[]) history.elementAt(dty);
                        pm.writeByte(stmdg[0]);
                        pm.writeByte(stmdg[1]);
                    }

                    pm.writeByte(unit.tileX);
                    pm.writeByte(unit.tileY);
                } else {
                    pm.writeByte(0);
                }

                if (this.board.canMoveTo(unit.tileX, unit.tileY)) {
                    pm.writeByte(unit.tileX);
                    pm.writeByte(unit.tileY);
                } else {
                    pm.writeByte(-1);
                    pm.writeByte(-1);
                }

                pm.enqueue();
                int[] stmb = this.board.getViewTileRect();
                // The (3, 3) report gives the visible tile rectangle as left, top, left plus the
                // third value and top plus the fourth, followed by 0 when animFrameB is 2 and
                // idleValue otherwise.
                Packet pmsz = MainMIDlet.gameMenu.newMessage((byte) 3, (byte) 3);
                pmsz.flushed = true;
                pmsz.setValid(false);
                pmsz.writeByte(stmb[0]).writeByte(stmb[1]).writeByte(stmb[0] + stmb[2]).writeByte(stmb[3] + stmb[1]).writeByte(RiskScene.animFrameB == 2 ? 0 : RiskScene.idleValue).enqueue();
                break;
            }
            case 259: {
                // Task 259 loads "<mnmp>.cpng" into mapSprite, or loads nothing when the name is
                // empty, and returns true either way; the other task ids return false.
                if ("".equals(this.mapBackgroundName)) {
                    return true;
                }
                this.mapSprite = ResourceCache.instance.getResource(new StringBuffer().append(this.mapBackgroundName).append(".cpng").toString());
                return true;
            }
            default:
                break;
        }
        return bl;
    }

    @Override
    public final boolean handleKeyEvent(int keyCode, byte keyState, int scancode) {
        switch (keyCode) {
            case 1:
                if (RiskScene.overlayScene == null) {
                    switch (keyState) {
                        // Each direction has two scancodes that map to one bit code, 1, 2, 4 or 8;
                        // any other scancode returns false at once.
                        case 10:
                            if (Player.localPlayer.isIdle()) {
                                int dir;
                                switch (scancode) {
                                    case 1:
                                    case 2048:
                                        dir = 1;
                                        break;
                                    case 2:
                                    case 131072:
                                        dir = 2;
                                        break;
                                    case 4:
                                    case 8192:
                                        dir = 4;
                                        break;
                                    case 8:
                                    case 32768:
                                        dir = 8;
                                        break;
                                    default:
                                        return false;
                                }
                                // A busy player ignores the key. Movement is reset before a new
                                // direction is set, and while the character is on frame 6 the
                                // direction is queued with setPendingDir instead of being applied.
                                if (!Player.localPlayer.busy) {
                                    if (Player.localPlayer.isFlagB()) {
                                        Player.localPlayer.setFlagB((byte) 0);
                                    }
                                    Player.localPlayer.getCharacter().resetMovement();
                                    if (Player.localPlayer.getCharacter().getCurrentFrame() == 6) {
                                        Player.localPlayer.getCharacter().setPendingDir((byte) dir);
                                        break;
                                    }
                                    Player.localPlayer.getCharacter().setMoveDir((byte) dir);
                                }
                            }
                            break;
                        case 11:
                            // The selection is kept when both flags are set or the player is not
                            // idle; otherwise cancelSelection ends dragging and resets movement.
                            if (Player.localPlayer.isFlagA() && Player.localPlayer.isFlagB() || !Player.localPlayer.isIdle()) {
                                break;
                            }
                            this.cancelSelection();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 2:
                switch (keyState) {
                    case 10: {
                        // Picks the nearest world-map node lying in the pressed direction.
                        Vector nodes = this.worldBoard.getObjects();
                        int cx = this.selectedNode.getPixelX();
                        int cy = this.selectedNode.getPixelY();
                        MapSprite np = null;
                        for (int i = 0; i < nodes.size(); ++i) {
                            MapSprite np2 = (MapSprite) nodes.elementAt(i);
                            if (np2.getKind() == 0) {
                                int nx = np2.getPixelX();
                                int ny = np2.getPixelY();
                                // A kind-0 node is a candidate only if it lies strictly on the
                                // pressed side: right needs nx > cx, left nx < cx, up ny < cy,
                                // down ny > cy. Among candidates the smallest Manhattan distance
                                // wins, and ties keep the earlier node. Example: from (100,100),
                                // pressing right with nodes at (150,100) and (120,140) picks the
                                // first, at distance 50 against 60.
                                if ((scancode != 8 && scancode != 32768 || nx > cx) && (scancode != 4 && scancode != 8192 || nx < cx)
                                        && (scancode != 1 && scancode != 2048 || ny < cy)
                                        && (scancode != 2 && scancode != 131072 || ny > cy)) {
                                    if (np != null) {
                                        MapSprite current = this.selectedNode;
                                        int d0 = Math.abs(np.getPixelX() - current.getPixelX()) + Math.abs(np.getPixelY() - current.getPixelY());
                                        int d1 = Math.abs(np2.getPixelX() - current.getPixelX());
                                        if (Math.abs(np2.getPixelY() - current.getPixelY()) + d1 >= d0) {
                                            np2 = np;
                                        }
                                    }
                                } else {
                                    np2 = np;
                                }
                            } else {
                                np2 = np;
                            }
                            np = np2;
                        }
                        if (np != null) {
                            this.selectedNode = np;
                        }
                        // The view re-centres on the selected node even when no candidate was
                        // found.
                        this.worldBoard.centerOn(this.selectedNode.getPixelX(), this.selectedNode.getPixelY());
                        // Scancode 16 passes every direction test, so the current node, at
                        // distance 0, stays selected unless an earlier node shares its position,
                        // and then the "menu" action opens.
                        switch (scancode) {
                            case 16:
                                UiLoader.handleAction(new NamedArgs("menu"));
                                return false;
                            default:
                                return false;
                        }
                    }
                    default:
                        return false;
                }
            default:
                break;
        }
        return false;
    }

    @Override
    public final boolean handleKeyCombo(int comboId, byte modifiers, int arg0, int arg1) {
        switch (comboId) {
            case 1:
                if (RiskScene.overlayScene == null) {
                    joystick: {
                        if (MainMIDlet.isLargeScreen() && RiskScene.mode == 0) {
                            // The pad centre is recomputed on every event, so the stick follows
                            // the pad widget if it moves.
                            Widget c1 = ActivityScreen.instance.joystickPad;
                            this.touchCenterX = c1.getX() + c1.getWidth() / 2;
                            this.touchCenterY = c1.getY() + c1.getHeight() / 2;
                            switch (modifiers) {
                                case 20: {
                                    // A touch arms dragging only inside the pad's circle of radius
                                    // width/2: with width 100, a touch 30 right and 40 below the
                                    // centre gives 2500 <= 2500 and counts as inside.
                                    int distSq = (arg0 - this.touchCenterX) * (arg0 - this.touchCenterX) + (arg1 - this.touchCenterY) * (arg1 - this.touchCenterY);
                                    int radius = c1.getWidth() / 2;
                                    if (distSq <= c1.getWidth() / 2 * radius) {
                                        this.dragging = true;
                                    }
                                    break;
                                }
                                case 21:
                                case 23: {
                                    // Lifting always ends a drag. A lift that was not a drag and
                                    // lands outside the pad leaves the labelled block and is
                                    // treated as a tap on the scene below; otherwise an idle
                                    // player's movement stops and the event is consumed.
                                    boolean wasDragging = this.dragging;
                                    this.dragging = false;
                                    if (!wasDragging) {
                                        int distSq = (arg0 - this.touchCenterX) * (arg0 - this.touchCenterX) + (arg1 - this.touchCenterY) * (arg1 - this.touchCenterY);
                                        int radius = c1.getWidth() / 2;
                                        if (distSq > c1.getWidth() / 2 * radius) {
                                            break joystick;
                                        }
                                    }
                                    if (Player.localPlayer.isIdle()) {
                                        this.cancelSelection();
                                        Player.localPlayer.getCharacter().resetMovement();
                                    }
                                    return true;
                                }
                                // Modifier 22 falls through to the knob update below; any other
                                // modifier skips the stick code.
                                case 22:
                                    break;
                                default:
                                    break joystick;
                            }
                            // The knob offset is measured from the pad centre and steers the
                            // character only while dragging.
                            if (this.dragging) {
                                this.stickDX = arg0 - this.touchCenterX;
                                this.stickDY = arg1 - this.touchCenterY;
                                int cr = ActivityScreen.instance.joystickBase.getImage().getWidth() >> 1;
                                int dxSq = this.stickDX * this.stickDX;
                                int distSq = this.stickDY * this.stickDY + dxSq;
                                // Keeps the knob inside the joystick base.
                                if (distSq > cr * cr) {
                                    // Outside the base radius cr, each axis is rescaled by cr over
                                    // the offset length and keeps its sign; with GeometryUtil.sqrt
                                    // as an integer square root, an offset of (30, 40) with cr 25
                                    // becomes (15, 20).
                                    int dsr = (int) GeometryUtil.sqrt((long) (this.stickDX * this.stickDX * cr * cr / distSq));
                                    this.stickDX = (this.stickDX > 0 ? 1 : -1) * dsr;
                                    this.stickDY = (int) GeometryUtil.sqrt((long) (this.stickDY * this.stickDY * cr * cr / distSq)) * (this.stickDY > 0 ? 1 : -1);
                                }
                                if (Player.localPlayer.isIdle()) {
                                    int ddx2 = this.stickDX;
                                    // The y axis is flipped so that a knob above the centre gives
                                    // a positive ddy2.
                                    int ddy2 = -this.stickDY;
                                    int ddir;
                                    // Sorts the stick slope into one of eight direction codes.
                                    if (ddx2 == 0 && ddy2 == 0) {
                                        ddir = 0;
                                    } else if (ddx2 == 0) {
                                        ddir = ddy2 > 0 ? 1 : 2;
                                    } else if (ddy2 == 0) {
                                        ddir = ddx2 > 0 ? 8 : 4;
                                    } else {
                                        // The slope y/x in fixed point is compared with ±0.414 and
                                        // ±2.414, which split each quadrant into a horizontal, a
                                        // diagonal and a vertical sector. The codes match the key
                                        // bits: 1 above, 2 below, 4 left, 8 right, and diagonals
                                        // as sums such as 9 for up-right and 6 for down-left.
                                        // Example: a knob at (10, -10) gives slope 1.0 with x
                                        // positive, so code 9.
                                        int xFixed = FixedPoint.toFixed(ddx2);
                                        int yFixed = FixedPoint.toFixed(ddy2);
                                        int slope = FixedPoint.divide(yFixed, xFixed);
                                        if (slope >= RiskScene.SECTOR_3 && slope < RiskScene.SECTOR_1) {
                                            ddir = xFixed > 0 ? 8 : 4;
                                        } else if (slope >= RiskScene.SECTOR_1 && slope < RiskScene.SECTOR_2) {
                                            ddir = xFixed > 0 ? 9 : 6;
                                        } else if (slope < RiskScene.SECTOR_2 && slope >= RiskScene.SECTOR_4) {
                                            if (slope >= RiskScene.SECTOR_4 && slope < RiskScene.SECTOR_3) {
                                                ddir = xFixed > 0 ? 10 : 5;
                                            } else {
                                                ddir = 0;
                                            }
                                        } else {
                                            // Slopes steeper than 2.414 in either direction count
                                            // as vertical, and the sign of y picks 1 or 2.
                                            ddir = yFixed > 0 ? 1 : 2;
                                        }
                                    }
                                    if (!Player.localPlayer.busy) {
                                        if (Player.localPlayer.getCharacter().getCurrentFrame() == 6) {
                                            Player.localPlayer.getCharacter().setPendingDir((byte) ddir);
                                        } else {
                                            Player.localPlayer.getCharacter().setMoveDir((byte) ddir);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    switch (modifiers) {
                        case 21:
                        case 23: {
                            // Panels are hit-tested in this order, and the first match runs its
                            // action and consumes the event; a visible muredButton consumes the
                            // tap without any action.
                            if (ActivityScreen.instance.bagPanel2 != null && GeometryUtil.containsPoint(arg0, arg1, ActivityScreen.instance.bagPanel2.getX(), ActivityScreen.instance.bagPanel2.getY(), ActivityScreen.instance.bagPanel2.getWidth(), ActivityScreen.instance.bagPanel2.getHeight())) {
                                UiLoader.handleAction(new NamedArgs("minico"));
                                return true;
                            }
                            if (ActivityScreen.instance.buttonK != null && GeometryUtil.containsPoint(arg0, arg1, ActivityScreen.instance.buttonK.getX(), ActivityScreen.instance.buttonK.getY(), ActivityScreen.instance.buttonK.getWidth(), ActivityScreen.instance.buttonK.getHeight())) {
                                UiLoader.handleAction(UiLoader.parseAction("go(rlif)", (Widget) null));
                                return true;
                            }
                            if (ActivityScreen.instance.buttonL != null && GeometryUtil.containsPoint(arg0, arg1, ActivityScreen.instance.buttonL.getX(), ActivityScreen.instance.buttonL.getY(), ActivityScreen.instance.buttonL.getWidth(), ActivityScreen.instance.buttonL.getHeight()) && Player.localPlayer != null && Player.localPlayer.getActivePet() != null) {
                                PetController.instance.openPetMenu("normal", Player.localPlayer.getActivePet());
                                return true;
                            }
                            if (ActivityScreen.instance.muredButton != null && ActivityScreen.instance.muredButton.isEffectivelyVisible() && GeometryUtil.containsPoint(arg0, arg1, ActivityScreen.instance.muredButton.getX(), ActivityScreen.instance.muredButton.getY(), ActivityScreen.instance.muredButton.getWidth(), ActivityScreen.instance.muredButton.getHeight())) {
                                return true;
                            }
                            // The "mailhp" action is reachable only on large screens with
                            // showDebug set.
                            if (MainMIDlet.isLargeScreen() && RiskScene.showDebug && ActivityScreen.instance.buttonR != null && GeometryUtil.containsPoint(arg0, arg1, ActivityScreen.instance.buttonR.getX(), ActivityScreen.instance.buttonR.getY(), ActivityScreen.instance.buttonR.getWidth(), ActivityScreen.instance.buttonR.getHeight())) {
                                UiLoader.handleAction(new NamedArgs("mailhp"));
                                return true;
                            }
                            if (RiskScene.equipsReady && ActivityScreen.instance.statusPanel != null && GeometryUtil.containsPoint(arg0, arg1, ActivityScreen.instance.statusPanel.getX(), ActivityScreen.instance.statusPanel.getY(), ActivityScreen.instance.statusPanel.getWidth(), ActivityScreen.instance.statusPanel.getHeight())) {
                                UiLoader.handleAction(UiLoader.parseAction("go(rlpg)", (Widget) null));
                                return true;
                            }
                            // Otherwise an idle player's tap becomes a move, either onto the tile
                            // of a scripted non-player, non-pet entity under the point, or else
                            // onto the tile under the point.
                            if (Player.localPlayer.isIdle()) {
                                Piece targeting = this.board.findEntityAt(arg0, arg1);
                                Entity kt;
                                int[] stmp;
                                if (targeting != null && (kt = (Entity) targeting.getScript()) != null && kt != Player.localPlayer && !(kt instanceof Player)
                                        && !(kt instanceof GhostCharacter)) {
                                    stmp = new int[]{targeting.tileX, targeting.tileY};
                                } else {
                                    stmp = null;
                                }

                                if (stmp == null) {
                                    stmp = this.board.screenToTile(arg0, arg1);
                                }

                                // pendingTarget drives the tap marker in paintLayer until the
                                // character finishes moving.
                                ActivityScreen.clearPending();
                                this.pendingTarget = stmp;
                                Player.localPlayer.getCharacter().resetMovement();
                                this.requestMove(stmp[0], stmp[1]);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 2: {
                switch (modifiers) {
                    case 20: {
                        // A press on the world map records the point, so the next move scrolls by
                        // the difference.
                        this.dragX = arg0;
                        this.dragY = arg1;
                        break;
                    }
                    case 21: {
                        // Lifting over a node selects it and opens the "menu" action; lifting
                        // elsewhere keeps the current selection.
                        MapSprite sel = this.worldBoard.findSpriteAt(arg0, arg1);
                        if (sel != null) {
                            this.selectedNode = sel;
                            UiLoader.handleAction(new NamedArgs("menu"));
                        }
                        break;
                    }
                    case 22: {
                        // Dragging right by 10 pixels moves the view 10 pixels left, so the map
                        // follows the finger; the stored point is updated each time, so deltas
                        // never add up twice.
                        int tx = arg0 - this.dragX;
                        int ty = arg1 - this.dragY;
                        this.dragX = arg0;
                        this.dragY = arg1;
                        this.worldBoard.scrollTo(this.worldBoard.getViewX() - tx, this.worldBoard.getViewY() - ty);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4: {
                switch (modifiers) {
                    case 21: {
                        // A tap on the overlay map counts only while its "bmap" item exists, the
                        // map image is loaded, a board exists and the player is idle; it uses the
                        // same centred 300 by 300 layout as drawWorldMap.
                        if (((Menu2) MainMIDlet.getWidget("risk")).getItem("bmap") != null && this.mapSprite != null && !this.mapSprite.isNew() && this.board != null
                                && Player.localPlayer.isIdle()) {
                            int imgW = this.mapSprite.getImage().getWidth();
                            int imgH = this.mapSprite.getImage().getHeight();
                            int clipX = 300 - imgW >> 1;
                            int clipY = 300 - imgH >> 1;
                            int worldW = this.board.pixelWidth;
                            int worldH = this.board.pixelHeight;
                            if (GeometryUtil.containsPoint(arg0, arg1, clipX, clipY, imgW, imgH)) {
                                // The tap is scaled from image pixels to world pixels and then
                                // made view-relative for screenToTile: with a 200-wide image, a
                                // 1600-pixel board and clipX 50, a tap at x 150 gives 100*1600/200
                                // = 800 world pixels before the view offset is subtracted.
                                int wx = (arg0 - clipX) * worldW / imgW - this.board.getViewX();
                                int wy = (arg1 - clipY) * worldH / imgH - this.board.getViewY();
                                int[] tile = this.board.screenToTile(wx, wy);
                                Player.localPlayer.getCharacter().resetMovement();
                                this.requestMove(tile[0], tile[1]);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Frees the world board's images, resets it and drops it, and clears the marker and the
     * selected node together, so layer 2 draws nothing until enterWorldMap runs again.
     */
    public final void unloadWorld() {
        if (this.worldBoard != null) {
            this.worldBoard.releaseImages();
            this.worldBoard.reset();
            this.worldBoard = null;
        }
        this.shoutAnim = null;
        this.selectedNode = null;
    }

    @Override
    public final void finish(int taskId) {
    }

    /**
     * Opens the "wmap" frame, routes its "rik" widget's events to instance in slot 2, loads
     * "wmap.pack" and builds the world board from "worldm.bord"; if building the board throws, the
     * stack trace is printed.
     */
    public final void enterWorldMap() {
        ActionWidget mapWidget = (ActionWidget) MainMIDlet.openFrame("wmap", null).findByName("rik");
        mapWidget.setListener(2, RiskScene.instance);
        // The board's view takes the size of "rik", which is known once the frame is laid out.
        UiLoader.getCanvas().readLocale();
        ResourceCache.instance.loadPack("wmap.pack");
        try {
            this.worldBoard = new Board("worldm.bord");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.worldBoard.setScrollTarget(mapWidget.getWidth(), mapWidget.getHeight());
        this.shoutAnim = (AnimatedSprite) ResourceCache.instance.getResourceDirect("shou.anmt");
        Vector nodes = this.worldBoard.getObjects();
        // The selected node is the kind-0 node whose label equals this map's name; failing that,
        // the loop below looks for a kind-0 node with one fixed label.
        for (int i = 0; i < nodes.size(); ++i) {
            MapSprite n = (MapSprite) nodes.elementAt(i);
            if (n.getKind() != 0 || !this.mapName.equals(n.getLabel())) continue;
            this.selectedNode = n;
            break;
        }
        if (this.selectedNode == null) {
            for (int i = 0; i < nodes.size(); ++i) {
                MapSprite n = (MapSprite) nodes.elementAt(i);
                if (n.getKind() != 0 || !"Ph\u1ed5 thi\u00ean th\u00f4n".equals(n.getLabel())) continue;
                this.selectedNode = n;
                break;
            }
        }
        this.worldBoard.centerOn(this.selectedNode.getPixelX(), this.selectedNode.getPixelY());
    }

    /**
     * Removes the building from the table and its character from the board; an unknown id does
     * nothing.
     */
    public final void removeBuilding(int id) {
        Entity building = (Entity) this.buildingsById.get(new Integer(id));
        if (building != null) {
            this.buildingsById.remove(new Integer(id));
            this.board.removeEntity(building.getCharacter());
        }
    }

    public final Entity getBuilding(int id) {
        return (Entity) this.buildingsById.get(new Integer(id));
    }

    /**
     * Shows the "bmap" item of the "risk" widget, routes its "mrisk" events to instance in slot 4,
     * refreshes the canvas and fills the NPC list. It then requests the map image by name and
     * raises mapNeedsRefresh, so drawWorldMap sets the name label on its next draw.
     */
    public final void enterRiskMap() {
        Widget bscn = ((Menu2) MainMIDlet.getWidget("risk")).getItem("bmap");
        MainMIDlet.showWidget((GameScreen) bscn);
        ((ActionWidget) bscn.findByName("mrisk")).setListener(4, RiskScene.instance);
        UiLoader.getCanvas().refresh();
        this.writeNpcState(bscn);
        // An empty background name requests no image, and mapSprite keeps whatever value it had.
        if (!"".equals(this.mapBackgroundName)) {
            this.mapSprite = ResourceCache.instance.getResource(new StringBuffer().append(this.mapBackgroundName).append(".cpng").toString());
        }
        this.mapNeedsRefresh = true;
    }

    /**
     * Does the same refresh as enterRiskMap without showing the item, and returns at once unless
     * "bmap" exists and is effectively visible.
     */
    public final void resumeRiskMap() {
        Widget bscn = ((Menu2) MainMIDlet.getWidget("risk")).getItem("bmap");
        if (bscn == null || !bscn.isEffectivelyVisible()) {
            return;
        }

        ((ActionWidget) bscn.findByName("mrisk")).setListener(4, RiskScene.instance);
        UiLoader.getCanvas().refresh();
        this.writeNpcState(bscn);
        if (!"".equals(this.mapBackgroundName)) {
            this.mapSprite = ResourceCache.instance.getResource(new StringBuffer().append(this.mapBackgroundName).append(".cpng").toString());
        }

        this.mapNeedsRefresh = true;
    }

    /**
     * Drops the map image from the cache by its id and clears the field, so the minimap and
     * overlay map stop drawing until the image is loaded again.
     */
    public final void releaseMapImage() {
        if (this.mapSprite != null) {
            ResourceCache.instance.removeCached(this.mapSprite.id);
            this.mapSprite = null;
        }
    }

    public final int getMapId() {
        return this.mapId;
    }

    public final String getMapName() {
        return this.mapName;
    }

    public final Board getBoard() {
        return this.board;
    }

    /**
     * Tests bit value 8 of the "mpty" byte read in the constructor.
     */
    public final boolean hasFlagEight() {
        return (this.mapFlags & 8) == 8;
    }

    /**
     * Bit 1 of the "mpty" flags: the map is a town.
     */
    public final boolean isTown() {
        return (this.mapFlags & 1) == 1;
    }

    /**
     * Tests bit value 16 (0x10) of the same byte.
     */
    public final boolean hasFlagSixteen() {
        return (this.mapFlags & 0x10) == 16;
    }

    @Override
    public final String getTaskName() {
        return new StringBuffer("RiskSceneTask ").append(this.mapName).toString();
    }

    /**
     * Copies each player in the static selectedUnits table into this scene's unitsById and puts
     * their characters and side pets back on the board; board must already be set.
     */
    public final void restoreUnits() {
        Enumeration enumeration = selectedUnits.elements();
        while (enumeration.hasMoreElements()) {
            Player player = (Player) enumeration.nextElement();
            this.unitsById.put(new Integer(player.getId()), player);
            this.board.addEntity(player.getCharacter());
            Entity pet = player.getSidePet();
            if (pet == null) continue;
            this.board.addEntity(pet.getCharacter());
        }
    }

    /**
     * Ends any stick drag and resets the local character's movement; used by the key and touch
     * handlers and by moveUnitTo.
     */
    public final void cancelSelection() {
        this.dragging = false;
        if (Player.localPlayer != null) {
            Player.localPlayer.getCharacter().resetMovement();
        }
    }

    /**
     * Releases "bfg.cpng" and the map image from the cache, cancels this scene's scheduled tasks,
     * resets the board and clears the per-scene tables; the static selectedUnits table is left for
     * restoreUnits.
     */
    public final void dispose() {
        ResourceCache.instance.removeCached("bfg.cpng");
        if (this.mapSprite != null) {
            ResourceCache.instance.removeCached(this.mapSprite.id);
        }

        TaskWorker.incWorker.cancel(this);
        if (this.board != null) {
            this.board.reset();
        }
        this.clearUnits(false);
        this.buildingsById.clear();
        this.board = null;
        this.mapSprite = null;
    }

    /**
     * Scene used as the listener by enterWorldMap, enterRiskMap and resumeRiskMap, and whose map
     * id goes into the position report.
     */
    public static RiskScene instance;
    /**
     * While non-null, the field layer is not drawn and field input is ignored; startLoadScene
     * passes it to the load frame as the listener.
     */
    public static RiskScene overlayScene;
    public static int cursorX;
    public static int cursorY;
    /**
     * Channel that getOrCreateUnit uses for player and pet requests; it takes
     * MainMIDlet.gameMenu's value when the class is initialised.
     */
    public static MessageChannel gameData = MainMIDlet.gameMenu;
    /**
     * Static, so it outlives a scene: restoreUnits copies it into the next scene's unitsById, and
     * drawWorldMap draws its players.
     */
    public static Hashtable selectedUnits = new Hashtable();
    public static Image hudImage = null;
    public static Image hudImageAlt = null;
    public static short cursorFrame = 0;
    /**
     * Slope bounds of ±0.414 and ±2.414 in FixedPoint form, which split the stick circle into
     * eight direction sectors.
     */
    private static final int SECTOR_1 = FixedPoint.parseFixed("0.414");
    private static final int SECTOR_2 = FixedPoint.parseFixed("2.414");
    private static final int SECTOR_3 = FixedPoint.parseFixed("-0.414");
    private static final int SECTOR_4 = FixedPoint.parseFixed("-2.414");

    /**
     * blockedState gates the HUD and hideDetails the minimap in paintLayer; idleValue is sent in
     * the view report unless animFrameB is 2.
     */
    public static int blockedState = 0;
    public static int hideDetails = 0;
    public static int animFrameB = 0;
    public static int animFrameA = 0;
    public static int tickCounterA = 0;
    public static int tickCounterB = 0;
    public static int tickCounterC = 0;
    public static int idleValue = 10;
    public static int mode = 0;
    public static boolean showDebug = false;
    public static boolean equipsReady = false;
    public static Image healthBar = null;
    public static Image staminaBar = null;
    public static Image moraleBar = null;
    public static Image healthBarAlt = null;
    public static Image staminaBarAlt = null;
    public static Image moraleBarAlt = null;
    /**
     * Map background image, loaded by task 259, enterRiskMap or resumeRiskMap; both map drawers
     * skip while isNew is true.
     */
    private AbstractResource mapSprite;
    /**
     * Null until setBoard; process, the map drawers and layer 1 painting check it before use.
     */
    private Board board;
    /**
     * World-map node that is currently chosen; set by enterWorldMap, arrow keys and taps, and
     * cleared by unloadWorld.
     */
    private MapSprite selectedNode;
    /**
     * Last touch point on the world map, used to work out scroll deltas.
     */
    private int dragX;
    private int dragY;
    private boolean dragging;
    /**
     * Centre of joystickPad, recomputed on each field touch event.
     */
    private int touchCenterX;
    private int touchCenterY;
    /**
     * Knob offset from the touch centre, clamped to the radius of the base image.
     */
    private int stickDX;
    private int stickDY;
    /**
     * Tile {x, y} of the last tap target; drawn by paintLayer and cleared when the character
     * finishes moving.
     */
    private int[] pendingTarget;
    private Image npcIcon;
    private Image playerIcon;
    private Image playerIconSelected;
    private Image playerIconDim;
    private Image playerIconDimSelected;
    public Board worldBoard;
    /**
     * Tile pairs {x, y} drawn as dots on the overlay map, cleared once the local character
     * finishes moving.
     */
    protected int[][] pathCells;
    /**
     * Players known to this scene by id; dispose clears it, unlike selectedUnits.
     */
    private Hashtable unitsById = new Hashtable();
    private Hashtable buildingsById = new Hashtable();
    private Image questIcon = null;
    private Image sighIcon = null;
    private AnimatedSprite shoutAnim = null;
    /**
     * Raised by enterRiskMap and resumeRiskMap, so drawWorldMap updates the name label once.
     */
    private boolean mapNeedsRefresh = false;
    /**
     * Lets task 258 skip alternate reports; see process.
     */
    private boolean allowAction = true;
    private int mapId;
    private String mapName;
    /**
     * Flag byte from "mpty"; bits 1, 8 and 16 are read.
     */
    private byte mapFlags;
    private String mapBackgroundName;
}

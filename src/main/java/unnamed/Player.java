/*
 * Holds one role's client-side state: the local player, kept in the static localPlayer, and every
 * other role drawn on the map. A player is loaded from a stream, and its body sprite is built from
 * job and sex, with part images chosen by resolveImageKeys. Mount, flight and wing sprites are
 * swapped in while the body sprite is kept in a backup field, so the original can be put back
 * later. The bits of stateBits drive the combat, sitting, fly-mode and mounted checks, which
 * canDraw and drawName read to decide what is drawn over the piece. Skills, quest entries, pets,
 * tags and equipment tables also live here, and several static helpers and computeValue reach
 * through localPlayer, so becomeLocal must run before they are used.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Player extends Entity implements ScriptCallHandler {

    /**
     * The role the client controls, set by becomeLocal. addPet, getFabaoItem, getSkillName,
     * getEquipCache and others dereference it with no null check, so it must be set before any of
     * them runs.
     */
    public static Player localPlayer;
    /**
     * Group prefixes of the part-image resources. Each has the same shape as the groups
     * resolveImageKeys builds from the role's job and sex values.
     */
    public static final String[] rlPrefixes = new String[]{"rlt_m_", "rlt_f_", "rly_sn_m_", "rly_sn_f_", "rly_ty_m_", "rly_ty_f_", "rly_wj_m_", "rly_wj_f_", "rly_ym_m_", "rly_ym_f_", "rlw_sn_m_", "rlw_sn_f_", "rlw_ty_m_", "rlw_ty_f_", "rlw_wj_m_", "rlw_wj_f_", "rlw_ym_m_", "rlw_ym_f_", "fx_"};
    /**
     * Attribute keys that loadStats reads one after another from a packet body. The order here
     * must match the order in which the values were written into the stream.
     */
    public static final String[] attrKeys = new String[]{"grade", "qiane", "exp", "mxexp", "hp", "maxhp", "mp", "maxmp", "strth", "sprit", "habit", "endur", "agil", "wlgj", "fsgj", "wlfy", "fsfy", "wlbj", "fsbj", "sd", "mz", "sb", "fk"};
    /**
     * Shared by every Player instance. It is toggled by the "sfenemy" script key in accepts and by
     * enableSfEnemy and disableSfEnemy.
     */
    private static boolean sfenemyActive = false;
    public Image avatarImage;
    // sprite shown before the wing effect replaced it
    private AnimatedSprite wingBackupSprite;
    /**
     * Four item packs indexed 0 to 3 once resetEquipSlots has run. Until then the field is null,
     * and getEquip, setEquip and areEquipsReady would fail.
     */
    private ItemPack[] equipSlots;
    /**
     * Lazily built copies of localPlayer's equipSlots. getEquipCache fills one index at a time,
     * and clearEquipCache drops all of them.
     */
    private ItemPack[] equipSlotCopies;
    /**
     * Rows of {String skill key, Integer value}. computeValue turns a row into text for the keys
     * "xf0" to "xf5", so it needs at least as many rows as the highest key used.
     */
    public Object[][] skillTable;
    /**
     * Item ids by tab and slot, looked up in itemList2 for the computed keys "sk00" to "sk53".
     */
    public int[][] skillGrid;
    public Cache itemList2;
    public Cache skillList;
    public Cache petMap;
    /**
     * Bit flags: 2 moving, 4 the marker drawn with ba_icon, 8 in combat, 16 sitting, 32 fly mode,
     * 64 mounted, which drawName shows in red. setStateBits replaces all bits at once.
     */
    private short stateBits;
    /**
     * flagA and flagB must both be 1 before isLocalReady reports the local player ready.
     */
    private byte flagA;
    private byte flagB;
    private byte flagC;
    // body sprite kept while a mount sprite is shown
    private AnimatedSprite mountBackupSprite;
    /**
     * The flight effect drawn under the role by canDraw each frame. updateFlight sets it while
     * "flyf" is non-empty and clears it on landing.
     */
    private AnimatedSprite flySprite;
    /**
     * Equipment items keyed by slot or position key. putItem and getOrCreateItem create the table
     * on first use, and findItemByUid and hasSourceId scan its values linearly.
     */
    private Hashtable itemsByName;
    /**
     * Records keyed by their Integer id, filled by addFabaoEntry and returned by getFabaoById. The
     * table stays null until the first add.
     */
    private Hashtable fabaoEntries;
    /**
     * Name arrays keyed by Integer id. putSlotNames adds to this table, while getSlotNames and
     * removeFabaoEntry read and remove from it.
     */
    private Hashtable slotNames;
    /**
     * Tag strings keyed by themselves, so a duplicate tag is stored once. getZones lists them in
     * cache order.
     */
    private Cache activeTags;
    /**
     * Copies of localPlayer's pets keyed by id. getPetSnapshot builds them on first use, and
     * clearPetSnapshot drops them so the next call rebuilds the set.
     */
    private Cache petSnapshot;
    /**
     * The pet whose "batt" value has bit 1 set. setActivePet also updates the pet title shown on
     * ActivityScreen.
     */
    private GhostCharacter activePet;
    /**
     * The pet whose "batt" value has bit 2 set. Clearing it through setSidePet also takes its
     * piece off the board.
     */
    private GhostCharacter sidePet;
    /**
     * Passed to the piece as its aggression. It starts at 4 and becomes 3 when becomeLocal runs.
     */
    private int stanceIndex;
    /**
     * The mount key currently shown, or "" when refreshMount has gone back to the body sprite.
     */
    public String fabaoKey = "";
    /**
     * When set on localPlayer, canDraw draws the "gauge" progress bar above the head instead of
     * the name.
     */
    public boolean showGauge;
    /**
     * Set only by the three-argument constructor. Without it, resolveImageKeys returns no image
     * for part names outside the listed prefixes, except "skil_youminghuo".
     */
    private boolean fullLoad;
    public String fabaoId;
    public Cache activeSkills;
    public Cache passiveSkills;
    /**
     * QuestEntry list that sortSkills keeps grouped, and that findSortedSkill and
     * removeSortedSkill search by id or identity.
     */
    public Vector sortedSkills;
    /**
     * Records keyed by their "tag" string. registerTag merges a new record into an existing one
     * instead of replacing it.
     */
    public Cache tagMap;
    public String[] slotKeys = {"head", "bosom", "feet", "hand", "wrist", "belt", "waist", "finger", "neck"};
    /**
     * Time in milliseconds of the last "sfenemy" message, or 0 once the 20-second window has
     * closed.
     */
    private long statePig;
    /**
     * Pixels taken off the body sprite's offsetY by onKey(6) while on a mount, and added back by
     * onKey(0). 0 means no lift is applied.
     */
    private int bodyOffset = 0;
    /**
     * The same lift, applied to the character animation when the role is not on a mount.
     */
    private int mountOffset = 0;

    /**
     * Leaves petMap, skillList and equipSlots null, so resetPets, resetSkills and resetEquipSlots
     * must run before any method that reads them. A fresh Piece is created here so that
     * initCharacter has a target.
     */
    public Player() {
        this.fabaoId = "";
        this.activeSkills = new Cache();
        this.passiveSkills = new Cache();
        // a role's skills; a role met in a battle has none until it enters it (onEnter)
        this.itemList2 = new Cache();
        this.sortedSkills = new Vector(2, 2);
        this.tagMap = new Cache();
        this.character = new Piece();
        this.stanceIndex = 4;
        this.showGauge = false;
    }

    /**
     * Loads the record and then builds the character. Any exception is logged with the role's
     * name, which can leave a player that is only partly loaded.
     */
    public Player(DataInputStream stream, String text) {
        this();
        try {
            this.load(stream, text);
            this.initCharacter();
        } catch (Exception exc) {
            Console.error(new StringBuffer("Player<init> ").append(this.getName()).toString(), exc);
        }
    }

    /**
     * Exceptions from load are not caught here. fullLoad is set after load but before any image is
     * resolved, so every part image loads. A mount key in "fbxx" loads the mount animation instead
     * of building the body sprite.
     */
    public Player(DataInputStream stream, String text, boolean flag) {
        this();
        this.load(stream, text);
        this.fullLoad = true;
        if (this.isMount()) {
            this.loadMountAnim(this.getString2("fbxx"));
        } else {
            this.initCharacter();
        }
    }

    public static boolean isLocalReady() {
        return localPlayer != null && localPlayer.isFlagA() && localPlayer.isFlagB();
    }

    /**
     * Pets are keyed by Integer id, so adding a pet whose id is already present replaces the
     * earlier one.
     */
    public static void addPet(GhostCharacter pet) {
        localPlayer.petMap.put(new Integer(pet.getId()), pet);
    }

    /**
     * Draws the use-tool label above the sprite when drawLabel is true, then the name on line y,
     * centred on x 0. The large-screen check chooses the last drawText argument, 60 or 40.
     */
    private void drawName(Graphics graphics, String text, int y, boolean drawLabel) {
        if (drawLabel && this.getUseTool() != null) {
            ImageRenderer.drawText(graphics, this.getUseTool(), 0, -this.character.getHeight() + this.getCharacterSprite().animData.offsetY - graphics.getFont().getHeight(), 33, 16777215, 0, (MainMIDlet.isLargeScreen() ? 60 : 40));
        }
        // In fly mode, "VIP " plus the name is centred as one string and the name starts after the
        // prefix. For example, with "VIP " 20 px wide and the name 40 px, vipX is -30 and textX is
        // -10.
        int textX = -graphics.getFont().stringWidth(text) / 2;
        if (this.isFlyMode()) {
            int vipX = -graphics.getFont().stringWidth(new StringBuffer("VIP ").append(text).toString()) / 2;
            ImageRenderer.drawText(graphics, "VIP ", vipX, y, 36, 0, 16776960, (MainMIDlet.isLargeScreen() ? 60 : 40));
            textX = vipX + graphics.getFont().stringWidth("VIP ");
        }
        // When the mounted bit 64 is set, the name gets a red and black colour pair. Otherwise a
        // positive "rednm" chooses red, and any other value a fixed colour.
        ImageRenderer.drawText(graphics, text, textX, y, 36, (this.isMounted() ? 16711680 : 0), (this.isMounted() ? 0 : (this.getInt2("rednm") > 0 ? 16711680 : 3920639)), (MainMIDlet.isLargeScreen() ? 60 : 40));
    }

    /**
     * getOrCreateItem stores an empty item under the full "fb" position key when none exists, so
     * this never returns null. Callers test isEmpty instead.
     */
    public static GameItem getFabaoItem() {
        return localPlayer.getOrCreateItem(TextConfig.getEquipFullPos("fb"));
    }

    public static void disableSfEnemy() {
        sfenemyActive = false;
    }

    public static void enableSfEnemy() {
        sfenemyActive = true;
    }

    private boolean isMounted() {
        return (this.stateBits & 64) == 64;
    }

    /**
     * Null or empty pets are ignored. A removed pet has its data cleared and its piece detached.
     */
    public static void removePet(GhostCharacter pet) {
        if (pet == null || pet.isEmpty()) {
            return;
        }

        localPlayer.petMap.remove(new Integer(pet.getId()));
        pet.clear();
        pet.setCharacter(null);
    }

    public static void addPetSnapshot(GhostCharacter pet) {
        localPlayer.petSnapshot.put(new Integer(pet.getId()), pet);
    }

    /**
     * Unlike removePet, this leaves the pet's piece attached.
     */
    public static void removePetSnapshot(GhostCharacter pet) {
        if (pet == null || pet.isEmpty()) {
            return;
        }

        localPlayer.petSnapshot.remove(new Integer(pet.getId()));
        pet.clear();
    }

    private void setActivePet(GhostCharacter pet) {
        this.activePet = pet;
        if (ActivityScreen.instance.petTitle != null) {
            ActivityScreen.instance.petTitle.setText(this.activePet == null ? null : this.activePet.getName());
        }
    }

    /**
     * The key's last digit chooses a group in the fabao's "juex" list. For "fbjx02", wanted is 2,
     * so the loop steps to the third node and returns its "name". With no fabao, or a list too
     * short, a fixed text is returned.
     */
    public static String getSkillName(String key) {
        String result;
        Player player = localPlayer;
        DataRecord fabao = getFabaoItem();
        if (fabao == null || fabao.isEmpty()) {
            return "Kh\u00f4ng k\u0129 n\u0103ng";
        }
        int wanted = Integer.parseInt(key.substring(key.length() - 1, key.length()));
        ListNode node = ((RecordGroup) fabao.getChild("juex")).getRecords().getFirst();
        int index = 0;
        while (true) {
            if (node != null) {
                // the fourth group stays hidden below level 10
                if (index == 3 && fabao.getInt2("level") < 10) {
                    result = "???";
                    break;
                }
                if (index == wanted) {
                    result = ((DataRecord) node).getString2("name");
                } else {
                    index++;
                    node = node.getNext();
                    continue;
                }
            } else {
                result = "Kh\u00f4ng k\u0129 n\u0103ng";
            }
            return result;
        }
        return result;
    }

    /**
     * Copies the mount animation from group "mt_" and sets idle mode 8. The body sprite is saved
     * only when no backup exists yet, so changing from one mount to another keeps the body sprite
     * and not the previous mount.
     */
    private void loadMountAnim(String mountKey) {
        AnimatedSprite sprite = (AnimatedSprite)((AnimatedSprite) ResourceCache.instance.getGroupedResource("mt_", new StringBuffer().append(mountKey).append(".anmt").toString(), !(this == localPlayer))).copyTo((AbstractResource)null, false);
        if (this.mountBackupSprite == null) {
            this.mountBackupSprite = this.getCharacterSprite();
        }

        this.setSprite(sprite);
        this.getCharacter().setIdleMode((byte) 8);
    }

    /**
     * Returns {group, key}. A null group means the image is loaded directly, and a null key means
     * the part gets no image. For example, "rlt" with sex "m" and head "01" gives {"rlt_m_",
     * "rlt_m_01"}.
     */
    private String[] resolveImageKeys(String key) {
        String group = null;
        if (key.startsWith("rlt")) {
            group = new StringBuffer("rlt_").append(self.getString2("sex")).append("_").toString();
            key = new StringBuffer().append(group).append(self.getString2("head")).toString();
        } else if (key.startsWith("rly")) {
            group = new StringBuffer("rly_").append(self.getString2("job")).append("_").append(self.getString2("sex")).append("_").toString();
            key = new StringBuffer().append(group).append(self.getString2("clot")).toString();
        } else if (key.startsWith("rlw")) {
            group = new StringBuffer("rlw_").append(self.getString2("job")).append("_").append(self.getString2("sex")).append("_").toString();
            // With no weapon set, the part uses the "00" image of the group.
            if ("".equals(self.getString2("wea"))) {
                key = new StringBuffer().append(group).append("00").toString();
            } else {
                key = self.getString2("wea");
            }

        } else if (!key.startsWith("fx_")) {
            if (key.startsWith("sin_")) {
                key = "".equals(self.getString2("shin")) ? null : self.getString2("shin");
            } else if (key.startsWith("fabao_")) {
                key = self.getString2("fbxx");
                if (!key.startsWith("fabao_")) {
                    key = null;
                }
            } else if (!key.equals("skil_youminghuo") && !this.fullLoad) {
                key = null;
            }
        }
        return new String[]{group, key};
    }

    /**
     * For a key "fbjxtXY", X is the group index in "juex" and Y the skill index in that group's
     * "jej" list. For example, "fbjxt12" reads group 1, skill 2. The skill's "string0" value is
     * then looked up in skillList. An empty value, a list too short, or group 3 while the fabao
     * level is below 10 gives null.
     */
    private GameItem findSkillByCode(String code) {
        int skillIndex = 0;
        Player player = localPlayer;
        DataRecord fabao = getFabaoItem();
        if (fabao == null || fabao.isEmpty()) {
            return null;
        }
        // Reads the second-to-last and last characters as single digits, so each index must be 0
        // to 9.
        int groupPos = Integer.parseInt(code.substring(code.length() - 2, code.length() - 1));
        int skillPos = Integer.parseInt(code.substring(code.length() - 1, code.length()));
        ListNode group = ((RecordGroup) fabao.getChild("juex")).getRecords().getFirst();
        int groupIndex = 0;
        String skillKey;
        while (true) {
            if (group == null || groupIndex == 3 && fabao.getInt2("level") < 10) {
                skillKey = "";
                break;
            }
            if (groupIndex == groupPos) {
                for (ListNode skill = ((RecordGroup) ((DataRecord) group).getChild("jej")).getRecords().getFirst(); skill != null; skill = skill.getNext()) {
                    if (skillIndex == skillPos) {
                        skillKey = ((DataRecord) skill).getString2("string0");
                        return "".equals(skillKey) ? null : (GameItem) this.skillList.get(skillKey);
                    }

                    skillIndex++;
                }
                skillKey = "";
                break;
            }

            groupIndex++;
            group = group.getNext();
        }
        return "".equals(skillKey) ? null : (GameItem) this.skillList.get(skillKey);
    }

    @Override
    public final void updateCharacter() {
        super.updateCharacter();
        String[] parts = new String[]{"rlt", "rly", "rlw", "fx"};
        int count = parts.length;
        for (int index = 0; index < count; index++) {
            String[] keys = this.resolveImageKeys(parts[index]);
            String group = keys[0];
            String name = keys[1];
            if (group != null && name != null) {
                ResourceCache.instance.releaseResource(group, new StringBuffer().append(name).append(".cpng").toString());
            }
        }
    }

    @Override
    public final void onEnter() {
        int size = this.itemList2.size();
        for (int index = 0; index < size; index++) {
            GameItem item = (GameItem) this.itemList2.getAt(index);
            String kind = item.getString2("zylx");
            String usage = item.getString2("kyx");
            if (item.getByte("caus") != 0 && "bdjn".equals(kind) && !"nbat".equals(usage) && !"none".equals(usage)) {
                for (ListNode node = item.getEffects().getFirst(); node != null; node = node.getNext()) {
                    PlainRecord effect = (PlainRecord) node;
                    String type = effect.getString2("type");
                    DataRecord copy = (PlainRecord) effect.copyTo((DataRecord) null);
                    // For this one item, matched by its exact name, its "bound" value becomes the
                    // cooldown of its "zj" effects.
                    if (item.getName().equals("Quỷ đạo vô thường") && type.equals("zj")) {
                        copy.setInt2("cd", item.getInt2("bound"));
                    }
                    this.itemList.addElement(copy);
                }
            }
        }
    }

    public final boolean isFlagA() {
        return this.flagA == 1;
    }

    public final boolean isFlagB() {
        return this.flagB == 1;
    }

    public final boolean isFlagC() {
        return this.flagC == 1;
    }

    /**
     * Runs only while localPlayer has no avatar. Large screens use the ui_ image built from job
     * and sex, and other screens use the head image of the rlt group.
     */
    public final void loadAvatar() {
        if (localPlayer.avatarImage == null) {
            StringBuffer buffer = new StringBuffer();
            if (MainMIDlet.isLargeScreen()) {
                buffer.append("ui_").append(self.getString2("job")).append(self.getString2("sex")).append(".cpng");
            } else {
                buffer.append("rlt_").append(self.getString2("sex")).append("_").append(self.getString2("head")).append(".cpng");
            }

            this.avatarImage = ResourceCache.instance.getResourceDirect(buffer.toString()).getImage();
        }

    }

    /**
     * Resolves one image per part name of the current animation and hands them over in the same
     * order, so images[i] belongs to partNames[i]. Unresolved parts get null.
     */
    public final void loadEquipImages() {
        if (this.character.getAnimation() != null) {
            AnimatedSprite sprite = this.character.getAnimation();
            String[] partNames = this.character.getAnimation().animData.partNames;
            BaseImage[] images = new BaseImage[partNames.length];
            int count = partNames.length;
            for (int index = 0; index < count; index++) {
                String[] keys = this.resolveImageKeys(partNames[index]);
                String group = keys[0];
                String name = keys[1];
                if (name != null) {
                    if (group != null) {
                        // Grouped lookups pass true for any role other than the local player.
                        images[index] = (BaseImage) ResourceCache.instance.getGroupedResource(group, new StringBuffer().append(name).append(".cpng").toString(), (this != localPlayer));
                    } else {
                        images[index] = (BaseImage) ResourceCache.instance.getResourceDirect(new StringBuffer().append(name).append(".cpng").toString());
                    }
                } else {
                    images[index] = null;
                }
            }
            sprite.setSubAnimations(images);
        }
    }

    /**
     * Stores "fbxx" in fabaoId and reloads the part images. Errors are logged and not rethrown.
     */
    public final void refreshFabao() {
        try {
            "".equals(this.fabaoId = self.getString2("fbxx"));
            this.loadEquipImages();
        } catch (Exception exc) {
            Console.error("updateFabo", exc);
        }
    }

    /**
     * A flying role is first put back in state 0, so the offsetY lift is returned to the sprite it
     * was taken from. The sprite is then swapped, and state 6 lifts the new sprite again.
     */
    public final void refreshMount() {
        try {
            String mountKey = null;
            if (!"".equals(self.getString2("fbxx"))) {
                mountKey = self.getString2("fbxx");
                this.fabaoKey = mountKey;
            }

            boolean flying = this.onAction(6);
            if (flying) {
                this.onKey(0);
            }

            // A non-empty key that does not start with "fabao_" is a mount. Anything else restores
            // the body sprite, reloads its parts and resets idle mode 4 and fabaoKey.
            if (mountKey != null && !mountKey.startsWith("fabao_")) {
                this.loadMountAnim(mountKey);
            } else {
                if (this.mountBackupSprite != null) {
                    this.setSprite(this.mountBackupSprite);
                }
                this.loadEquipImages();
                this.getCharacter().setIdleMode((byte) 4);
                this.mountBackupSprite = null;
                this.fabaoKey = "";
            }

            if (flying) {
                this.onKey(6);
            }
        } catch (Exception exc) {
            Console.error("updateFboMt", exc);
        }

    }

    /**
     * True only when "fbxx" is non-empty and does not start with "fabao_", the same rule
     * refreshMount uses.
     */
    public final boolean isMount() {
        String value = this.getString2("fbxx");
        return !"".equals(value) && !value.startsWith("fabao_");
    }

    /**
     * A non-empty "flyf" loads the flight effect, sets step size 8 and enters state 6. With no
     * "flyf" while in state 6, the role is moved to a walkable tile if needed, then the effect is
     * cleared, the step returns to 6 and the state to 0.
     */
    public final void updateFlight() {
        String flyKey;
        if ("".equals(self.getString2("flyf"))) {
            flyKey = null;
        } else {
            flyKey = self.getString2("flyf");
        }

        if (flyKey != null) {
            this.flySprite = (AnimatedSprite) ((AnimatedSprite)ResourceCache.instance.getGroupedResource("fx_", new StringBuffer().append(flyKey).append(".anmt").toString(), (this != localPlayer))).copyTo((AbstractResource) null, false);
            this.getCharacter().setStepSize(8, 8);
            this.onKey(6);
        } else if (this.onAction(6)) {
            boolean found = RiskScene.instance.getBoard().canMoveTo(this.getCharacter().tileX, this.getCharacter().tileY);
            if (!found) {
                // look for the nearest walkable tile to land on, first to the left, then to the right
                int tileX = this.getCharacter().tileX;
                int tileY = this.getCharacter().tileY;
                // Column bounds are clamped at 0. For tileX 5, leftLimit is 0, so columns 5 down
                // to 1 are tried.
                int leftLimit = tileX - 30 > 0 ? tileX - 30 : 0;
                int foundY = 0;
                int foundX = 0;

                int x;
                // Within each column, rows tileY to tileY+29 are tried first, then tileY down to
                // just above the clamped lower bound, and the first walkable tile wins.
                for (x = tileX; x > leftLimit; --x) {
                    int y = tileY;

                    int upperY;
                    for (upperY = tileY + 30; y < upperY; ++y) {
                        found = RiskScene.instance.getBoard().canMoveTo(x, y);
                        if (found) {
                            foundX = x;
                            foundY = y;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }

                    int lowerY = tileY - 30 > 0 ? tileY - 30 : 0;

                    for (y = tileY; y > lowerY; --y) {
                        found = RiskScene.instance.getBoard().canMoveTo(x, y);
                        if (found) {
                            foundX = x;
                            foundY = y;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }

                // The right-hand search covers columns tileX to tileX+29 in the same row order. If
                // nothing is found, the role lands where it is.
                if (!found) {
                    int rightLimit = tileX + 30;

                    for (int rightX = tileX; rightX < rightLimit; ++rightX) {
                        int y = tileY;

                        int upperY;
                        for (upperY = tileY + 30; y < upperY; ++y) {
                            found = RiskScene.instance.getBoard().canMoveTo(rightX, y);
                            if (found) {
                                foundX = rightX;
                                foundY = y;
                                break;
                            }
                        }

                        if (found) {
                            break;
                        }

                        int lowerY = tileY - 30 > 0 ? tileY - 30 : 0;

                        for (y = tileY; y > lowerY; --y) {
                            found = RiskScene.instance.getBoard().canMoveTo(rightX, y);
                            if (found) {
                                foundX = rightX;
                                foundY = y;
                                break;
                            }
                        }

                        if (found) {
                            break;
                        }
                    }
                }
                // The board scroll is refreshed after the move, so the view follows the new tile.
                if (found) {
                    this.getCharacter().setTile(foundX, foundY);
                    RiskScene.instance.getBoard().refreshScroll();
                }
            }
            this.flySprite = null;
            this.getCharacter().setStepSize(6, 6);
            this.onKey(0);
        }
    }

    /**
     * The stance is set before localPlayer changes, so the piece gets aggression 3.
     */
    public final void becomeLocal() {
        this.setStanceIndex(3);
        localPlayer = this;
    }

    public final boolean isMoving() {
        return (this.stateBits & 2) == 2;
    }

    /**
     * Creates a new Player when none is passed, and copies only what the base class copies.
     */
    @Override
    public final Entity copyTo(Entity entity0) {
        Player copy = (Player) entity0;
        if (copy == null) {
            copy = new Player();
        }

        super.copyTo(copy);
        return copy;
    }

    public final void setFlagA(byte b) {
        this.flagA = b;
    }

    /**
     * index must be 0 to 3, and resetEquipSlots must have run.
     */
    public final void setEquip(int index, ItemPack slot) {
        this.equipSlots[index] = slot;
    }

    public final void putSlotNames(int id, String[] names) {
        if (this.slotNames == null) {
            this.slotNames = new Hashtable();
        }

        this.slotNames.put(new Integer(id), names);
    }

    /**
     * Null or empty entries are ignored. State "none" files the entry as passive and any other
     * state as active, keyed by Integer id, so a repeated id replaces the old entry.
     */
    public final void addSkill(QuestEntry entry) {
        if (entry != null && !entry.isEmpty()) {
            int id = entry.getInt2("id");
            if ("none".equals(entry.getString2("state"))) {
                this.passiveSkills.put(new Integer(id), entry);
            } else {
                this.activeSkills.put(new Integer(id), entry);
            }
        }

    }

    public final void putItem(String key, GameItem item) {
        if (this.itemsByName == null) {
            this.itemsByName = new Hashtable();
        }

        this.itemsByName.put(key, item);
    }

    /**
     * Reads localPlayer, so it must be set. When the combat bit 8 goes from clear to set, the role
     * drops back to state 0, which also ends flight.
     */
    public final void setStateBits(short bits) {
        boolean wasInCombat = this.isInCombat();
        this.stateBits = bits;
        if (localPlayer.getId() == this.getId() && this.isFlyMode()) {
            Menu2 screen = UiLoader.getCurrentScreen();
            // If the local player is in fly mode and the "rlpg" screen is open, its "pag3" item is
            // selected.
            if ("rlpg".equals(screen.name)) {
                ((FocusableItem) screen.getItem("pag3")).setSelected(true);
            }
        }

        if (!wasInCombat && this.isInCombat()) {
            this.onKey(0);
        }
    }

    @Override
    public final boolean onOutgoing(Packet packet) {
        boolean handled;
        switch (packet.getRoute()) {
            case 527:
                WorkerPool.instance.enqueue(new PlayerSuccessTask(this, packet), 0, 300L);
                WorkerPool.instance.start();
                handled = true;
                break;
            default:
                handled = super.onOutgoing(packet);
        }

        return handled;
    }

    @Override
    public final boolean canDraw(Graphics graphics) {
        boolean handled = false;
        if (this.isInCombat()) {
            if (RiskScene.hudImage == null) {
                RiskScene.hudImage = ResourceCache.instance.getResource("ri_dtan.cpng").getImage();
            }

            int top = 10;
            if (MainMIDlet.isLargeScreen()) {
                top = 30;
            }

            ImageRenderer.drawImage(graphics, RiskScene.hudImage, 0, 0, top, 33);
            // A stall name, when present, takes the place of the role's name, drawn just above the
            // HUD image.
            this.drawName(graphics, "".equals(this.getStandName()) ? this.getName() : this.getStandName(), -RiskScene.hudImage.getHeight() + top, false);
            handled = true;
        } else {
            if (this.hasFlag4()) {
                if (RiskScene.hudImageAlt == null) {
                    RiskScene.hudImageAlt = ResourceCache.instance.getResourceDirect("ba_icon.cpng").getImage();
                }
                ImageRenderer.drawImage(graphics, RiskScene.hudImageAlt, 0, 0, -this.character.getHeight() - 20, 33);
            }
            Piece mapCharacter;
            int flipX;
            // Other roles that follow the local player's piece always get a shadow, a name and the
            // flight effect.
            if (this != localPlayer) {
                mapCharacter = localPlayer.getCharacter();
                if (mapCharacter.containsFollower(this.character)) {
                    ImageRenderer.drawImage(graphics, Entity.shadowImage, 0, 0, 0, 3);
                    this.drawName(graphics, this.getName(), -this.character.getHeight() + this.getCharacterSprite().animData.offsetY, true);
                    if (this.flySprite != null) {
                        // On a mount the flight effect's mirror is inverted: mirror 0 becomes 2
                        // and any other value becomes 0.
                        if (this.isMount()) {
                            flipX = (this.getCharacter().getAnimation().getMirror() == 0 ? 2 : 0);
                        } else {
                            flipX = this.getCharacter().getAnimation().getMirror();
                        }
                        this.flySprite.setMirror(flipX);
                        this.flySprite.drawAt(graphics, 0, 0);
                        this.flySprite.nextFrame();
                    }
                } else {
                    // animFrameA 0 shows every name, 1 shows names within 3 tiles on both axes,
                    // and other values show none.
                    if (RiskScene.animFrameA == 0) {
                        this.drawName(graphics, this.getName(), -this.character.getHeight() + this.getCharacterSprite().animData.offsetY, true);
                    } else if (RiskScene.animFrameA == 1 && Math.abs(this.character.tileX - mapCharacter.tileX) <= 3 && Math.abs(this.character.tileY - mapCharacter.tileY) <= 3) {
                        this.drawName(graphics, this.getName(), -this.character.getHeight() + this.getCharacterSprite().animData.offsetY, true);
                    }
                    // animFrameB 2 hides the shadow and effect of every such role, and 1 hides
                    // them beyond 3 tiles on either axis.
                    if (RiskScene.animFrameB == 2) {
                        handled = true;
                    } else if (RiskScene.animFrameB == 1 && (Math.abs(this.character.tileX - mapCharacter.tileX) > 3 || Math.abs(this.character.tileY - mapCharacter.tileY) > 3)) {
                        handled = true;
                    } else {
                        ImageRenderer.drawImage(graphics, Entity.shadowImage, 0, 0, 0, 3);
                        if (this.flySprite != null) {
                            if (this.isMount()) {
                                flipX = (this.getCharacter().getAnimation().getMirror() == 0 ? 2 : 0);
                            } else {
                                flipX = this.getCharacter().getAnimation().getMirror();
                            }
                            this.flySprite.setMirror(flipX);
                            this.flySprite.drawAt(graphics, 0, 0);
                            this.flySprite.nextFrame();
                        }
                    }
                }
            } else {
                ImageRenderer.drawImage(graphics, Entity.shadowImage, 0, 0, 0, 3);
                if (this.flySprite != null) {
                    if (this.isMount()) {
                        flipX = (this.getCharacter().getAnimation().getMirror() == 0 ? 2 : 0);
                    } else {
                        flipX = this.getCharacter().getAnimation().getMirror();
                    }

                    this.flySprite.setMirror(flipX);
                    this.flySprite.drawAt(graphics, 0, 0);
                    this.flySprite.nextFrame();
                }

                // The bar is centred over the head. With w 40 and h 6, it spans x from -20 to 20
                // and sits 6 px above the sprite's height. The background "ds" is filled first,
                // then the "jdt" fill "dqcd" pixels wide, then the "wk" outline.
                if (localPlayer.showGauge) {
                    DataRecord gauge = (DataRecord)localPlayer.getValue("gauge");
                    if (gauge != null && !gauge.isEmpty()) {
                        int w = gauge.getInt2("w");
                        int h = gauge.getInt2("h");
                        int x = -(w >> 1);
                        int y = -this.character.getHeight() - h;

                        graphics.setColor(gauge.getInt2("ds"));
                        graphics.fillRect(x, y, w, h);

                        graphics.setColor(gauge.getInt2("jdt"));
                        graphics.fillRect(x, y, gauge.getInt2("dqcd"), h);

                        graphics.setColor(gauge.getInt2("wk"));
                        graphics.drawRect(x, y, w, h);
                        // The name is skipped while the gauge is shown.
                        return handled;
                    }
                }

                this.drawName(graphics, this.getName(), -this.character.getHeight() + this.getCharacterSprite().animData.offsetY, true);
            }
        }

        return handled;
    }

    @Override
    public final boolean accepts(Object key, Object[] args) {
        boolean got;

        if ("sfenemy".equals(key)) {
            if (!sfenemyActive) {
                Entity.network.newMessage((byte) 9, (byte) 1).writeBoolean(false).enqueue();
                sfenemyActive = true;
                this.statePig = System.currentTimeMillis();
            } else if (this.statePig != 0L && System.currentTimeMillis() - this.statePig >= 20000L) {
                sfenemyActive = false;
                this.statePig = 0L;
            }

            got = true;
        } else if ("gomap".equals(key)) {
            try {
                // args[0] is the destination map, and args[1] and args[2] must be Integers, sent
                // as bytes. A bad argument is logged together with the joined args.
                String destMap = args[0].toString();
                Entity.network.newMessage((byte) 3, (byte) 1).writeShort(RiskScene.instance.getMapId()).writeString(destMap).writeByte(((Integer) args[1]).byteValue()).writeByte(((Integer) args[2]).byteValue()).writeInt(ActivityScreen.instance.getBoardProperty(destMap)).enqueue();
            } catch (Exception exc) {
                Console.error(new StringBuffer().append(this.getName()).append(".gomap").append(StringUtil.join(args)).toString(), exc);
            }
            got = true;
        } else {
            got = super.accepts(key, args);
        }
        return got;
    }

    public final boolean hasFlag4() {
        return (this.stateBits & 4) == 4;
    }

    public final void clearFlag4() {
        // 65531 has every bit of a short except 4, so only the marker bit is cleared.
        this.stateBits &= 65531;
    }

    public final boolean isInCombat() {
        return (this.stateBits & 8) == 8;
    }

    public final boolean isSitting() {
        return (this.stateBits & 16) == 16;
    }

    public final boolean isFlyMode() {
        return (this.stateBits & 32) == 32;
    }

    public final void resetItems() {
        this.itemList2 = new Cache();
    }

    /**
     * Collects copies of items with non-zero "caus" whose kind is neither "huic" nor "bdjn", then
     * non-"bdjn" skills whose grade is at most the fabao level. All are keyed by id, so a skill
     * replaces an item with the same id. With no fabao only items are returned, and skillList is
     * read only when a fabao exists.
     */
    public final Cache collectUsableItems() {
        Cache usable = new Cache();
        int itemCount = this.itemList2.size();

        for (int index = 0; index < itemCount; ++index) {
            GameItem item = (GameItem) this.itemList2.getAt(index);
            int cause = item.getByte("caus");
            String kind = item.getString2("zylx");
            if (cause != 0 && !"huic".equals(kind) && !"bdjn".equals(kind)) {
                usable.put(new Integer(item.getId()), item.copyTo((DataRecord) null));
            }
        }

        Player player = localPlayer;
        DataRecord fabao = getFabaoItem();
        if (fabao == null || fabao.isEmpty()) {
            return usable;
        }
        int level = fabao.getInt2("level");
        int skillCount = this.skillList.size();

        for (int index = 0; index < skillCount; ++index) {
            GameItem skill = (GameItem) this.skillList.getAt(index);
            short grade = skill.getShort("grade");
            String kind = skill.getString2("zylx");
            if (!"bdjn".equals(kind) && grade <= level) {
                usable.put(new Integer(skill.getId()), skill.copyTo((DataRecord) null));
            }
        }
        return usable;
    }

    public final void resetSkills() {
        this.skillList = new Cache();
    }

    public final Hashtable getFabaoById() {
        return this.fabaoEntries;
    }

    public final Cache getActiveTags() {
        if (this.activeTags == null) {
            this.activeTags = new Cache();
        }
        return this.activeTags;
    }

    public final void resetPets() {
        this.petMap = new Cache();
    }

    /**
     * Built once from copies of localPlayer's pets, keyed by id. Later calls return the same cache
     * until clearPetSnapshot runs, so with no pets the cache stays empty even if pets are added
     * afterwards.
     */
    public final Cache getPetSnapshot() {
        if (this.petSnapshot == null) {
            this.petSnapshot = new Cache();
            if (localPlayer.petMap.size() == 0) {
                return this.petSnapshot;
            }

            GhostCharacter pet;
            GhostCharacter following;

            Enumeration enumeration = localPlayer.petMap.elements();
            // The next element is fetched only when one remains, so the loop ends on null without
            // calling nextElement on an exhausted enumeration.
            for (pet = (GhostCharacter) enumeration.nextElement(); pet != null; pet = following) {
                GhostCharacter copy = (GhostCharacter) pet.copyTo((Entity) null);
                this.petSnapshot.put(new Integer(pet.getId()), copy);

                if (enumeration.hasMoreElements()) {
                    following = (GhostCharacter) enumeration.nextElement();
                } else {
                    following = null;
                }
            }
        }
        return this.petSnapshot;
    }

    public final void clearPetSnapshot() {
        if (this.petSnapshot != null) {
            this.petSnapshot.clear();
            this.petSnapshot = null;
        }
    }

    public final GhostCharacter getActivePet() {
        return this.activePet;
    }

    public final GhostCharacter getSidePet() {
        return this.sidePet;
    }

    /**
     * With no pets both slots are cleared, which also takes the side pet's piece off the board.
     * Otherwise, the last pet in enumeration order with each "batt" bit wins that slot.
     */
    public final void updateActivePets() {
        if (this.petMap.size() <= 0) {
            this.setActivePet((GhostCharacter) null);
            this.setSidePet((GhostCharacter) null);
        } else {
            GhostCharacter side = null;
            GhostCharacter active = null;

            GhostCharacter pet;
            Enumeration elements = this.petMap.elements();
            for (pet = (GhostCharacter) elements.nextElement(); pet != null; pet = elements.hasMoreElements() ? (GhostCharacter) elements.nextElement() : null) {
                byte status = pet.getByte("batt");

                if ((status & 1) != 0) {
                    active = pet;
                }

                if ((status & 2) != 0) {
                    side = pet;
                }
            }
            this.setActivePet(active);
            this.setSidePet(side);
        }
    }

    /**
     * Every pet's piece resumes its movement. A null petMap is skipped.
     */
    public final void tickPets() {
        if (this.petMap != null) {
            Enumeration elements = this.petMap.elements();
            while (elements.hasMoreElements()) {
                GhostCharacter ghost = (GhostCharacter) elements.nextElement();
                ghost.getCharacter().resumeMove();
            }
        }
    }

    public final void resetEquipSlots() {
        this.equipSlots = new ItemPack[4];
    }

    public final void clearEquipCache() {
        if (this.equipSlotCopies != null) {
            for (int index = 0; index < this.equipSlotCopies.length; ++index) {
                this.equipSlotCopies[index] = null;
            }
            this.equipSlotCopies = null;
        }
    }

    /**
     * Returns false at the first empty ItemSlot of a checked pack. Index 2 is never checked, and
     * index 3 only while localPlayer is in fly mode.
     */
    public final boolean areEquipsReady() {
        boolean depleted = false;
        for (int index = 0; index < this.equipSlots.length; ++index) {
            if (index != 2 && (index != 3 || localPlayer.isFlyMode())) {
                ListNode cursor = this.equipSlots[index].getItems().getFirst();
                while (cursor != null) {
                    if (((ItemSlot) cursor).isEmpty()) {
                        return depleted;
                    }
                    cursor = cursor.getNext();
                }
            }
        }
        return true;
    }

    /**
     * Grade below 20 counts as newbie, so grade 19 is and grade 20 is not.
     */
    public final boolean isNewbie() {
        return this.getGrade2() < 20;
    }

    @Override
    public final Object computeValue(String key) {
        Object computed = null;
        if (!"head".equals(key) && !"bosom".equals(key) && !"feet".equals(key) && !"hand".equals(key) && !"wrist".equals(key) && !"belt".equals(key) && !"waist".equals(key) && !"finger".equals(key) && !"neck".equals(key) && !"fabao".equals(key)) {
            if ("anmt".equals(key)) {
                if (this.character != null && this.character.getAnimation() != null) {
                    computed = (AnimatedSprite) this.character.getAnimation().copyTo((AbstractResource) null, false);
                }
            } else if ("job".equals(key)) {
                computed = TextConfig.getGlobalLabel(this.getString2(key));
            } else if ("faof".equals(key)) {
                computed = TextConfig.getGlobalTextOrNone(this.getString2(key));
            } else if ("chlv".equals(key)) {
                computed = this.log("huol", "huolm");
            } else if (!"xf0".equals(key) && !"xf1".equals(key) && !"xf2".equals(key) && !"xf3".equals(key) && !"xf4".equals(key) && !"xf5".equals(key)) {
                if (!"sk00".equals(key) && !"sk01".equals(key) && !"sk02".equals(key) && !"sk03".equals(key) && !"sk10".equals(key) && !"sk11".equals(key) && !"sk12".equals(key) && !"sk13".equals(key) && !"sk20".equals(key) && !"sk21".equals(key) && !"sk22".equals(key) && !"sk23".equals(key) && !"sk30".equals(key) && !"sk31".equals(key) && !"sk32".equals(key) && !"sk33".equals(key) && !"sk40".equals(key) && !"sk41".equals(key) && !"sk42".equals(key) && !"sk43".equals(key) && !"sk50".equals(key) && !"sk51".equals(key) && !"sk52".equals(key) && !"sk53".equals(key)) {
                    if (!"fbjx00".equals(key) && !"fbjx01".equals(key) && !"fbjx02".equals(key) && !"fbjx03".equals(key)) {
                        if (!"fbjxt00".equals(key) && !"fbjxt01".equals(key) && !"fbjxt02".equals(key) && !"fbjxt03".equals(key) && !"fbjxt10".equals(key) && !"fbjxt11".equals(key) && !"fbjxt12".equals(key) && !"fbjxt13".equals(key) && !"fbjxt20".equals(key) && !"fbjxt21".equals(key) && !"fbjxt22".equals(key) && !"fbjxt23".equals(key) && !"fbjxt30".equals(key) && !"fbjxt31".equals(key) && !"fbjxt32".equals(key) && !"fbjxt33".equals(key)) {
                            computed = super.computeValue(key);
                        } else {
                            computed = this.findSkillByCode(key);
                        }
                    } else {
                        computed = getSkillName(key);
                    }
                } else {
                    // "sk12" reads tab 1, slot 2. A slot past the end of that tab's row gives an
                    // empty GameItem, and an id missing from itemList2 gives null.
                    int tabIndex = Integer.parseInt(key.substring(2, 3));
                    int slotIndex = Integer.parseInt(key.substring(3));
                    if (slotIndex >= this.skillGrid[tabIndex].length) {
                        computed = new GameItem();
                    } else {
                        int itemId = this.skillGrid[tabIndex][slotIndex];
                        computed = (GameItem) this.itemList2.get(new Integer(itemId));
                    }
                }
            } else {
                // "xf3" reads row 3 as "text(value)". Only "xf0" gets the fixed prefix.
                String suffix = key.substring(2);
                StringBuffer buffer = new StringBuffer();
                if ("0".equals(suffix)) {
                    buffer.append("T\u00e2m ph\u00e1p ch\u00ednh::");
                }
                int tableIndex = Integer.parseInt(suffix);
                buffer.append(TextConfig.getSkillText((String) this.skillTable[tableIndex][0])).append("(").append((Integer) this.skillTable[tableIndex][1]).append(")");
                computed = buffer.toString();
            }
        } else {
            computed = this.getOrCreateItem(key);
        }
        return computed;
    }

    public final void setFlagB(byte b) {
        this.flagB = b;
    }

    /**
     * previousId -1 means no previous pet, and in that case activePet is not cleared first. The
     * chosen pet gets a fresh copy of its piece and "batt" 1. If petId is unknown, activePet ends
     * as null.
     */
    public final void switchPet(int previousId, int petId) {
        if (previousId != -1) {
            GhostCharacter previous = (GhostCharacter) this.petMap.get(new Integer(previousId));
            if (previous != null) {
                previous.setInt2("batt", 0);
            }
            this.activePet = null;
        }

        GhostCharacter pet = (GhostCharacter) this.petMap.get(new Integer(petId));
        if (pet != null) {
            pet.setCharacter((Piece) pet.getCharacter().copySpriteInto((MapSprite) null));
            pet.setInt2("batt", 1);
        }

        this.activePet = pet;
    }

    /**
     * An existing record with the same tag is updated in place by copying, so code holding that
     * record sees the new values. A new tag stores the given record itself.
     */
    public final void registerTag(DataRecord record) {
        if (record != null) {
            String tag = record.getString2("tag");
            DataRecord existing = (DataRecord) this.tagMap.get(tag);
            if (existing != null) {
                record.copyTo(existing);
            } else {
                this.tagMap.put(tag, record);
            }
        }
    }

    public final void removeSkill(QuestEntry entry) {
        if (entry != null && !entry.isEmpty()) {
            int id = entry.getInt2("id");
            if ("none".equals(entry.getString2("state"))) {
                this.passiveSkills.remove(new Integer(id));
            } else {
                this.activeSkills.remove(new Integer(id));
            }
        }

    }

    public final void setFlagC(byte b) {
        this.flagC = b;
    }

    /**
     * Reads each attribute in attrKeys order from the packet's input stream.
     */
    public final void loadStats(Packet packet) {
        int index = 0;
        for (int count = Player.attrKeys.length; index < count; ++index) {
            this.readValue(Player.attrKeys[index], packet.body.input);
        }
    }

    /**
     * Removes the tag from both activeTags and tagMap, creating activeTags first if it is absent.
     */
    public final void unregisterTag(DataRecord record) {
        if (record != null) {
            this.getActiveTags().remove(record.getString2("tag"));
            this.tagMap.remove(record.getString2("tag"));
        }
    }

    public final void removeSortedSkill(QuestEntry entry) {
        if (entry != null) {
            this.sortedSkills.removeElement(entry);
        }
    }

    public final void addFabaoEntry(DataRecord record) {
        if (this.fabaoEntries == null) {
            this.fabaoEntries = new Hashtable();
        }

        this.fabaoEntries.put(new Integer(record.getId()), record);
    }

    @Override
    public final boolean onAction(int state) {
        boolean result = true;
        switch (state) {
            case 0:
                result = (this.character.getCurrentFrame() == 0 && !this.character.isChasing());
                break;
            case 1:
                result = (this.character.getCurrentFrame() == 1);
                break;
            case 2:
                result = (this.character.getCurrentFrame() == 2);
                break;
            case 3:
                result = (this.character.getCurrentFrame() == 3);
                break;
            case 4:
                result = (this.character.getCurrentFrame() == 4);
                break;
            case 5:
                result = (this.character.getCurrentFrame() == 5);
                break;
            case 6:
                result = this.character.isChasing();
                break;
            case 8:
                result = this.paused;
                break;
            case 9:
                if (this.wingBackupSprite != null) {
                    this.setSprite(this.wingBackupSprite);
                    this.wingBackupSprite = null;
                }
                this.paused = false;
                result = (this.character.getCurrentFrame() == 0);
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * Replaces the entry with the same id, or appends it, then rebuilds the list in four groups:
     * type3 "zx", state "fin", state "nfin", and everything else, keeping order within each group.
     * For example, [A nfin, B zx, C fin] becomes [B, C, A]. Only a null entry returns false.
     */
    public final boolean sortSkills(QuestEntry entry) {
        boolean result;
        if (entry != null) {
            int id = entry.getId();
            boolean found = false;
            int size = this.sortedSkills.size();
            for (int index = 0; index < size; ++index) {
                if (((QuestEntry) this.sortedSkills.elementAt(index)).getId() == id) {
                    found = true;
                    if (entry != null && index >= 0 && index < this.sortedSkills.size()) {
                        this.sortedSkills.setElementAt(entry, index);
                    }
                    break;
                }
            }

            if (!found && entry != null) {
                this.sortedSkills.addElement(entry);
            }

            Vector zxEntries = new Vector();
            Vector finished = new Vector();
            Vector unfinished = new Vector();
            Vector others = new Vector();
            size = this.sortedSkills.size();

            for (int index = 0; index < size; ++index) {
                entry = (QuestEntry) this.sortedSkills.elementAt(index);
                if ("zx".equals(entry.getType3())) {
                    zxEntries.addElement(entry);
                } else {
                    String state = entry.getState();
                    if ("fin".equals(state)) {
                        finished.addElement(entry);
                    } else if ("nfin".equals(state)) {
                        unfinished.addElement(entry);
                    } else {
                        others.addElement(entry);
                    }
                }
            }

            this.sortedSkills.removeAllElements();
            Vector groups = new Vector();
            groups.addElement(zxEntries);
            groups.addElement(finished);
            groups.addElement(unfinished);
            groups.addElement(others);

            for (int groupIndex = 0; groupIndex < groups.size(); ++groupIndex) {
                Vector group = (Vector) groups.elementAt(groupIndex);

                for (int index = 0; index < group.size(); ++index) {
                    this.sortedSkills.addElement(group.elementAt(index));
                }
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public final void onKey(int state) {
        if (!this.onAction(state)) {
            int offset;
            try {
                switch (state) {
                    case 0:
                        if (this.isMount()) {
                            if (this.bodyOffset > 0) {
                                this.getCharacterSprite().animData.offsetY += this.bodyOffset;
                                this.bodyOffset = 0;
                            }
                        } else if (this.mountOffset > 0) {
                            this.character.getAnimation().animData.offsetY += this.mountOffset;
                            this.mountOffset = 0;
                        }

                        this.character.setAnimationFrame(0);
                        this.character.setAlwaysAttack(false);
                        break;
                    case 1:
                        this.character.setAnimationFrame(1);
                        break;
                    case 2:
                        this.character.setAnimationFrame(2);
                        break;
                    case 3:
                        this.character.setAnimationFrame(3);
                        break;
                    case 4:
                        this.character.setAnimationFrame(4);
                        break;
                    case 5:
                        this.character.setAnimationFrame(5);
                        break;
                    case 6:
                        if (this.isMount()) {
                            if (this.bodyOffset == 0) {
                                offset = (MainMIDlet.isLargeScreen() ? 54 : 36);
                                this.bodyOffset = offset;
                                this.getCharacterSprite().animData.offsetY -= offset;
                            }

                            this.character.setAnimationFrame(0);
                        } else {
                            if (this.mountOffset == 0) {
                                offset = (MainMIDlet.isLargeScreen() ? 54 : 36);
                                this.mountOffset = offset;
                                this.character.getAnimation().animData.offsetY -= offset;
                            }

                            this.character.setAnimationFrame(6);
                        }

                        this.character.setAlwaysAttack(true);
                        break;
                    case 8:
                        // The current sprite is kept for onAction(9), which puts it back before
                        // ending the pause.
                        this.wingBackupSprite = this.getCharacterSprite();
                        AnimatedSprite wing = (AnimatedSprite) ResourceCache.instance.getResourceDirect("ef_wing.anmt");
                        AnimatedSprite wingCopy = (AnimatedSprite) wing.copyTo((AbstractResource) null, false);
                        this.character.setAnimation(wingCopy);
                        this.paused = true;
                        break;
                    case 9:
                        this.paused = false;
                        this.character.setAnimationFrame(0);
                }
            } catch (Exception exc) {
                Console.error(new StringBuffer("Player setB ").append(state).toString(), exc);
            }
        }
    }

    /**
     * Clearing the slot takes the old side pet's piece off the board. Setting a new pet does not
     * add its piece.
     */
    public final void setSidePet(GhostCharacter pet) {
        if (pet == null && this.sidePet != null) {
            RiskScene.instance.getBoard().removeEntity(this.sidePet.getCharacter());
        }

        this.sidePet = pet;
    }

    /**
     * A pet with bit 1 set becomes active, and one that lost the bit while active is cleared. Both
     * cases reset BattleScreen.petItem. Bit 2 is handled the same way for the side slot.
     */
    public final void updatePetSlot(GhostCharacter pet) {
        byte status = pet.getByte("batt");
        if ((status & 1) != 0) {
            BattleScreen.petItem = null;
            this.setActivePet(pet);
        } else if (this.activePet != null && this.activePet == pet) {
            BattleScreen.petItem = null;
            this.setActivePet((GhostCharacter) null);
        }

        if ((status & 2) != 0) {
            this.setSidePet(pet);
        } else if (this.sidePet != null && this.sidePet == pet) {
            this.setSidePet((GhostCharacter) null);
        }
    }

    public final void setStanceIndex(int stance) {
        this.stanceIndex = stance;
        this.getCharacter().setAggression(this.stanceIndex);
    }

    /**
     * Linear search of skillList by id, returning null when nothing matches.
     */
    public final GameItem findItemById(int id) {
        GameItem item;
        int size = this.skillList.size();
        for (int index = 0; index < size; ++index) {
            item = (GameItem) this.skillList.getAt(index);
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Active skills are searched before passive ones, so an id found in both returns the active
     * entry.
     */
    public final QuestEntry findActiveSkill(int id) {
        QuestEntry entry;
        Integer key = new Integer(id);
        if (this.activeSkills.containsKey(key)) {
            entry = (QuestEntry) this.activeSkills.get(key);
        } else if (this.passiveSkills.containsKey(key)) {
            entry = (QuestEntry) this.passiveSkills.get(key);
        } else {
            entry = null;
        }
        return entry;
    }

    public final QuestEntry findSortedSkill(int id) {
        QuestEntry entry;
        int size = this.sortedSkills.size();
        for (int index = 0; index < size; ++index) {
            entry = (QuestEntry) this.sortedSkills.elementAt(index);
            if (entry.getId() == id) {
                return entry;
            }
        }
        return null;
    }

    public final GameItem findItemByUid(int id) {
        if (this.itemsByName != null) {
            Enumeration elements = this.itemsByName.elements();
            while (elements.hasMoreElements()) {
                GameItem item = (GameItem) elements.nextElement();
                if (item.getId() == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns 1 when any stored item has the given "srcid", otherwise 0.
     */
    public final int hasSourceId(int sourceId) {
        if (this.itemsByName != null) {
            Enumeration elements = this.itemsByName.elements();
            while (elements.hasMoreElements()) {
                GameItem item = (GameItem) elements.nextElement();

                if (item.getInt2("srcid") == sourceId) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * A name missing from skillList gives a new empty GameItem, never null.
     */
    public final GameItem getItemByName(String name) {
        return this.skillList.containsKey(name) ? (GameItem) this.skillList.get(name) : new GameItem();
    }

    /**
     * A null or empty tag gives null without a lookup.
     */
    public final DataRecord getTag(String tag) {
        DataRecord record;
        if (tag != null && !tag.equals("")) {
            record = (DataRecord) this.tagMap.get(tag);
        } else {
            record = null;
        }
        return record;
    }

    public final void removeFabaoEntry(int id) {
        if (this.slotNames != null) {
            this.slotNames.remove(new Integer(id));
        }
    }

    /**
     * A missing key gets a placeholder item whose icon comes from TextConfig. It is stored, so
     * later calls return the same object.
     */
    public final GameItem getOrCreateItem(String key) {
        if (this.itemsByName == null) {
            this.itemsByName = new Hashtable();
        }

        GameItem item;
        if (this.itemsByName.containsKey(key)) {
            item = (GameItem) this.itemsByName.get(key);
        } else {
            item = new GameItem();
            item.setString("icon", TextConfig.getEquipValue(key));
            this.itemsByName.put(key, item);
        }
        return item;
    }

    public final String[] getSlotNames(int id) {
        return this.slotNames == null ? null : (String[]) this.slotNames.get(new Integer(id));
    }

    public final GameItem findPetItem(int id) {
        if (this.petMap != null) {
            Enumeration elements = this.petMap.elements();
            while (elements.hasMoreElements()) {
                GameItem item = ((GhostCharacter) elements.nextElement()).findSkillById(id);
                if (item != null) {
                    return item;
                }
            }
        }

        return null;
    }

    public final void addActiveTag(String tag) {
        if (this.activeTags == null) {
            this.activeTags = new Cache();
        }

        this.activeTags.put(tag, tag);
    }

    public final ItemPack getEquip(int index) {
        return this.equipSlots[index];
    }

    /**
     * The copy is taken from localPlayer's pack, not this player's, on the first request for each
     * index 0 to 3, and is reused until clearEquipCache runs.
     */
    public final ItemPack getEquipCache(int index) {
        if (this.equipSlotCopies == null) {
            this.equipSlotCopies = new ItemPack[4];
        }

        if (this.equipSlotCopies[index] == null) {
            ItemPack source = localPlayer.equipSlots[index];
            ItemPack copy = (ItemPack) source.copyTo((DataRecord) null);
            this.equipSlotCopies[index] = copy;
        }
        return this.equipSlotCopies[index];
    }

    @Override
    public final void initCharacter() {
        if (this.character != null) {
            try {
                this.character.setName(this.getName());
                AnimatedSprite base = (AnimatedSprite) ResourceCache.instance.getResourceDirect(new StringBuffer("rl_").append(self.getString2("job")).append("_").append(self.getString2("sex")).append(".anmt").toString());
                AnimatedSprite sprite = (AnimatedSprite) base.copyTo((AbstractResource) null, true);
                this.character.setAnimation(sprite);
                this.character.setScript((Renderable) this);
                this.loadEquipImages();
            } catch (Exception exc) {
                Console.error(new StringBuffer("Player.initCharacter ").append(this.getName()).toString(), exc);
            }

        }
    }

    /** The stall's name, shown instead of the role's name, or "" when there is none. */
    public final String getDisplayName() {
        return this.getStandName();
    }

    /** The second column of the nearby-player list: the grade. */
    public final String getStatusText() {
        return this.getGrade();
    }

    /** An option the player chose on a screen (set with setValue, e.g. "optionSTTag"). */
    public final String getOption(String key) {
        return this.getString(key);
    }

    /** The zone tags granted by the server (route 502), in the order they came. */
    public final Vector getZones() {
        // Copies the tags in cache order into a new Vector, creating the tag cache when it is
        // absent.
        Cache tags = this.getActiveTags();
        Vector zones = new Vector();
        for (int i = 0; i < tags.size(); i++) {
            zones.addElement(tags.getAt(i));
        }
        return zones;
    }

    /** Leads a team: the head of a chain of pieces that others follow. */
    public final boolean isLeader() {
        // True only for the head of a chain that has at least one follower.
        return this.getCharacter().isHead() && !this.getCharacter().isAlone();
    }

    /** A team member who walks on its own, out of the team's chain. */
    public final boolean isAway() {
        return this.getCharacter().isAlone();
    }

    /** Follows nobody, so it may invite, join or challenge. */
    public final boolean isFollowEnabled() {
        return this.getCharacter().isHead();
    }

    /** Bit 1 of the current map's "mpty" flags marks a town, where find-way runs. */
    public final boolean isInTown() {
        return RiskScene.instance != null && RiskScene.instance.isTown();
    }

    /** The unit this player has targeted; nothing sets it yet, so the target bar stays hidden. */
    public final Player getTarget() {
        return null;
    }

    /** The one-line text of the target bar. */
    public final String getSummary() {
        // The name and the grade text, separated by one space.
        return this.getName() + " " + this.getGrade();
    }
}

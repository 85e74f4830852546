/*
 * Game entity backed by a Piece character. It is loaded from a stream, or reloaded later from a
 * packet through GhostSuccessTask, and then bound to its Piece by initCharacter. It keeps a skill
 * list under the "skils" child record, a lazily created table of named items, and a cached
 * animation copy. computeValue and setInt2 work as a pair: changing either field of a pair such as
 * "hpzz"/"hpzzm" notifies the "cb..." field that computeValue rebuilds from that pair through log.
 * Key codes pass through onAction, which reports whether the requested state already holds, before
 * onKey changes the frame or the wing overlay.
 */
package unnamed;

import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class GhostCharacter extends Entity {

   /**
    * Order matters: readStats reads one int per entry, in this order, so 29 ints are consumed.
    * Adding, removing or reordering a name shifts every value after it.
    */
   private static final String[] statNames = new String[]{"qiane", "hp", "maxhp", "mp", "maxmp", "strth", "sprit", "habit", "endur", "agil", "wlgj", "fsgj", "wlfy", "fsfy", "wlbj", "fsbj", "sd", "mz", "sb", "fk", "grade", "exp", "mxexp", "hpzz", "sdzz", "wgzz", "fgzz", "wfzz", "ffzz"};
   /**
    * Separate copy of the animation model with animation index 6. getCachedAnim builds it on first
    * use and rebuildCachedAnim replaces it.
    */
   private AnimatedSprite cachedAnim;
   /**
    * Character sprite that onKey(7) saves before the wing overlay replaces it. onAction(9) puts it
    * back and clears this field.
    */
   private AnimatedSprite savedAnim;
   /**
    * Created lazily. putNamed and getOrCreateItem key it by field name, and findSkillById searches
    * its values by id.
    */
   public Hashtable namedItems;


   /**
    * Each instance gets its own Piece, which initCharacter later names, animates and scripts.
    */
   public GhostCharacter() {
      this.character = new Piece();
   }

   /**
    * Loads fields under the given prefix, then binds the Piece. Any exception is logged rather
    * than thrown, so the object may be left only partly loaded.
    */
   public GhostCharacter(DataInputStream is, String prefix) {
      this();

      try {
         this.load(is, prefix);
         this.initCharacter();
      } catch (Exception e) {
         Console.error((new StringBuffer()).append("Ghost<init> ").append(this.getName()).toString(), e);
      }

   }

   /**
    * Runs only for entities that are not of kind "mnst". It copies the effect records of each
    * qualifying skill into itemList. A skill qualifies when its "caus" byte is non-zero, "zylx"
    * equals "bdjn", and "kyx" is neither "nbat" nor "none". Each call appends new copies.
    */
   @Override
   public void onEnter() {
      if(!this.isKind("mnst")) {
         ChainHead skills = this.getSkillList();

         for(ListNode snode = skills.getFirst(); snode != null; snode = snode.getNext()) {
            GameItem skill = (GameItem)snode;
            String zylx = skill.getString2("zylx");
            String kyxx = skill.getString2("kyx");
            byte caus = skill.getByte("caus");
            if(caus != 0 && "bdjn".equals(zylx) && !"nbat".equals(kyxx) && !"none".equals(kyxx)) {
               ChainHead eff = skill.getEffects();

               for(ListNode enode = eff.getFirst(); enode != null; enode = enode.getNext()) {
                  PlainRecord erec = (PlainRecord)enode;
                  this.itemList.addElement(erec.copyTo((DataRecord)null));
               }
            }
         }
      }

   }

   /**
    * Tests bit 0 of the "batt" byte: batt 3 gives true and batt 2 gives false.
    */
   public boolean buildNpcMenu() {
      byte batt = this.getByte("batt");
      return (batt & 1) == 1;
   }

   /**
    * Tests bit 1 of "batt": batt 2 or 3 gives true and batt 1 gives false.
    */
   public boolean hasFlagTwo() {
      byte batt = this.getByte("batt");
      return (batt & 2) == 2;
   }

   /**
    * The first call copies the current animation model with copyTo(null, false) and selects index
    * 6. Later calls return that same copy until rebuildCachedAnim runs, even if the model has
    * changed since.
    */
   public AnimatedSprite getCachedAnim() {
      if(this.cachedAnim == null) {
         this.cachedAnim = (AnimatedSprite)this.getAnimationModel().copyTo((AbstractResource)null, false);
         this.cachedAnim.setAnimIndex(6);
      }

      return this.cachedAnim;
   }

   /**
    * Always makes a fresh copy. Call it after the character's animation changes so the cached copy
    * matches.
    */
   public AnimatedSprite rebuildCachedAnim() {
      this.cachedAnim = (AnimatedSprite)this.getAnimationModel().copyTo((AbstractResource)null, false);
      this.cachedAnim.setAnimIndex(6);
      return this.cachedAnim;
   }

   /**
    * Skips the getAnimationModel override below and returns the Entity-level model, not the
    * Piece's current animation.
    */
   public AnimatedSprite getBaseAnim() {
      return super.getAnimationModel();
   }

   /**
    * Requires a "skils" child that is a RecordGroup, or the cast fails. addSkill and
    * removeSkillById edit the skill list through the chain returned here.
    */
   public ChainHead getSkillList() {
      RecordGroup sl = (RecordGroup)this.self.getChild("skils");
      return sl.getRecords();
   }

   /**
    * Maps each skill id, boxed as an Integer, to a copy of every skill whose "zylx" is not "bdjn".
    * If two skills share an id, the later one overwrites the earlier.
    */
   public Cache buildSkillMap() {
      Cache map = new Cache();
      ChainHead list = this.getSkillList();

      for(ListNode node = list.getFirst(); node != null; node = node.getNext()) {
         GameItem skill = (GameItem)node;
         if(!skill.getString2("zylx").equals("bdjn")) {
            GameItem nskl = (GameItem)skill.copyTo((DataRecord)null);
            map.put(new Integer(nskl.getId()), nskl);
         }
      }

      return map;
   }

   /**
    * After the parent update, releases the Piece's current animation from the resource cache under
    * "mt_". It skips the release when the Piece has no animation.
    */
   @Override
   public void updateCharacter() {
      super.updateCharacter();
      AbstractResource ani = this.getCharacter().getAnimation();
      if(ani != null) {
         ResourceCache.instance.releaseResource("mt_", ani.id);
      }

   }

   /**
    * A null argument allocates a new GhostCharacter. A non-null argument must already be a
    * GhostCharacter or the cast fails. Only super.copyTo runs, so cachedAnim, savedAnim and
    * namedItems are not copied here.
    */
   @Override
   public Entity copyTo(Entity entity) {
      GhostCharacter ret = (GhostCharacter)entity;
      if(ret == null) {
         ret = new GhostCharacter();
      }

      super.copyTo(ret);
      return ret;
   }

   /**
    * Consumes route 3343 by queuing a GhostSuccessTask on the worker pool with arguments 0 and
    * 300L, then starting the pool. The task later reloads this entity from the packet. Every other
    * route goes to Entity.
    */
   @Override
   public boolean onOutgoing(Packet pk) {
      boolean done;
      switch(pk.getRoute()) {
      case 3343:
         done = true;
         WorkerPool.instance.enqueue(new GhostSuccessTask(this, pk), 0, 300L);
         WorkerPool.instance.start();
         break;
      default:
         done = super.onOutgoing(pk);
      }

      return done;
   }

   /**
    * Ignores null and empty items, so this method never adds a blank entry to the skill list.
    */
   public void addSkill(GameItem skill) {
      if(skill != null && !skill.isEmpty()) {
         this.getSkillList().add(skill);
      }

   }

   /**
    * Overwrites any item already stored under the same key.
    */
   public void putNamed(String key, GameItem item) {
      if(this.namedItems == null) {
         this.namedItems = new Hashtable();
      }

      this.namedItems.put(key, item);
   }

   /**
    * Returns the item stored under key. If there is none, it creates an empty GameItem, sets its
    * "icon" from TextConfig.getEquipValue(key), stores it and returns it. Later calls with the
    * same key return the same object.
    */
   public GameItem getOrCreateItem(String key) {
      GameItem ret = null;
      if(this.namedItems == null) {
         this.namedItems = new Hashtable();
      }

      if(this.namedItems.containsKey(key)) {
         ret = (GameItem)this.namedItems.get(key);
      } else {
         ret = new GameItem();
         ret.setString("icon", TextConfig.getEquipValue(key));
         this.namedItems.put(key, ret);
      }

      return ret;
   }

   /**
    * If this Piece follows the local player's character, draws the shadow and returns false.
    * Otherwise it returns true without drawing when RiskScene.animFrameB is 2. It also returns
    * true when animFrameB is 1 and the Piece is more than 3 tiles from the player on either axis,
    * e.g. dx 4, dy 0. All other cases draw the shadow and return false.
    */
   @Override
   public boolean canDraw(Graphics g) {
      boolean done = false;
      Piece cr = ((Player)Player.localPlayer).getCharacter();
      if(cr.containsFollower(this.character)) {
         ImageRenderer.drawImage(g, this.shadowImage, 0, 0, 0, 3);
      } else if(RiskScene.animFrameB == 2) {
         done = true;
      } else if(RiskScene.animFrameB == 1 && (Math.abs(this.character.tileX - cr.tileX) > 3 || Math.abs(this.character.tileY - cr.tileY) > 3)) {
         done = true;
      } else {
         ImageRenderer.drawImage(g, this.shadowImage, 0, 0, 0, 3);
      }

      return done;
   }

   /**
    * Checks each "cb..." name first; each one combines a field with its "m" partner through log.
    * "race" becomes a module through TextConfig. "bosom", "neckp" and "hufu" come from
    * getOrCreateItem, and a few more names are answered inline. Every other name goes to Entity.
    */
   @Override
   public Object computeValue(String field) {
      Object ret = null;
      if("cbhpzz".equals(field)) {
         ret = this.log("hpzz", "hpzzm");
      } else if("cbsdzz".equals(field)) {
         ret = this.log("sdzz", "sdzzm");
      } else if("cbwgzz".equals(field)) {
         ret = this.log("wgzz", "wgzzm");
      } else if("cbwfzz".equals(field)) {
         ret = this.log("wfzz", "wfzzm");
      } else if("cbfgzz".equals(field)) {
         ret = this.log("fgzz", "fgzzm");
      } else if("cbffzz".equals(field)) {
         ret = this.log("ffzz", "ffzzm");
      } else if("cbczl".equals(field)) {
         ret = this.log("grate", "gratm");
      } else if("cbzcd".equals(field)) {
         ret = this.log("zc", "zcm");
      } else if("race".equals(field)) {
         String value = this.getString2("race");
         ret = TextConfig.loadModule(value);
      } else if(!"bosom".equals(field) && !"neckp".equals(field) && !"hufu".equals(field)) {
         String resName;
         if("psrc".equals(field)) {
            resName = this.getString2(field);
            resName = TextConfig.getGlobalValue(resName);
            // A "psrc" value with no global mapping leaves the result null, so no resource is
            // requested.
            if(resName != null) {
               ret = ResourceCache.instance.getResource((new StringBuffer()).append(resName).append(".cpng").toString());
            }
         } else if("bianxin".equals(field)) {
            byte bianxing = this.getByte("morp");
            // Only a non-zero "morp" byte returns the overlay image; zero returns null.
            if(bianxing != 0) {
               ret = ResourceCache.instance.getResourceDirect("ui_bianxing.cpng");
            }
         } else if("xiux".equals(field)) {
            // These four fields return fixed label strings.
            ret = "Ngh\u1ec9 ";
         } else if("shui".equals(field)) {
            ret = "Thu h\u1ed3i";
         } else if("chuz".equals(field)) {
            ret = "Xu\u1ea5t chi\u1ebfn";
         } else if("zshi".equals(field)) {
            ret = "M\u1edf ra";
         } else if("anmt".equals(field)) {
            ret = this.getAnimationModel();
            // The model "mt_jz_00.anmt" is reported as null, so callers see no animation for it.
            if("mt_jz_00.anmt".equals(((AbstractResource)ret).id)) {
               ret = null;
            }
         } else if("lock1".equals(field)) {
            // An empty record returns null. On large or small screens, a "lock" byte of 2 or 1
            // picks one of two lock image names. Any other value, or any other screen size,
            // returns null.
            if(!this.isEmpty()) {
               byte remain = this.getByte("lock");
               if(MainMIDlet.isLargeScreen() || MainMIDlet.isSmallScreen()) {
                  if(remain == 2) {
                     resName = "ui_locked.cpng";
                     ret = resName;
                  } else if(remain == 1) {
                     resName = "ui_locked_02.cpng";
                     ret = resName;
                  }
               } else {
                  MainMIDlet.isSmallScreen();
               }
            }
         } else {
            ret = super.computeValue(field);
         }
      } else {
         ret = this.getOrCreateItem(field);
      }

      return ret;
   }

   /**
    * After storing the value, notifies the "cb..." field computed from prop, e.g. setting "sdzzm"
    * notifies "cbsdzz". Names outside the eight pairs notify nothing.
    */
   @Override
   public void setInt2(String prop, int value) {
      super.setInt2(prop, value);
      if(!"hpzz".equals(prop) && !"hpzzm".equals(prop)) {
         if(!"sdzz".equals(prop) && !"sdzzm".equals(prop)) {
            if(!"wgzz".equals(prop) && !"wgzzm".equals(prop)) {
               if(!"wfzz".equals(prop) && !"wfzzm".equals(prop)) {
                  if(!"fgzz".equals(prop) && !"fgzzm".equals(prop)) {
                     if(!"ffzz".equals(prop) && !"ffzzm".equals(prop)) {
                        if(!"grate".equals(prop) && !"gratm".equals(prop)) {
                           if("zc".equals(prop) || "zcm".equals(prop)) {
                              this.notifyChanged("cbzcd");
                           }
                        } else {
                           this.notifyChanged("cbczl");
                        }
                     } else {
                        this.notifyChanged("cbffzz");
                     }
                  } else {
                     this.notifyChanged("cbfgzz");
                  }
               } else {
                  this.notifyChanged("cbwfzz");
               }
            } else {
               this.notifyChanged("cbwgzz");
            }
         } else {
            this.notifyChanged("cbsdzz");
         }
      } else {
         this.notifyChanged("cbhpzz");
      }

   }

   /**
    * Reads exactly statNames.length ints from pk, so the packet must already be positioned at the
    * first stat.
    */
   public void readStats(Packet pk) {
      for(int i = 0; i < statNames.length; ++i) {
         this.setInt(statNames[i], pk.readInt());
      }

   }

   /**
    * Returns true when the key needs no more work. For keys 0 to 5, that means the sprite's
    * frameSet already equals the key; for key 7, that the entity is already paused. Key 9 also
    * restores any saved sprite and unpauses, then returns true only if frameSet is already 0.
    * Every other key returns false.
    */
   @Override
   public boolean onAction(int key) {
      boolean done = true;
      switch(key) {
      case 0:
         if(this.getCharacterSprite().frameSet != 0) {
            done = false;
         }
         break;
      case 1:
         if(this.getCharacterSprite().frameSet != 1) {
            done = false;
         }
         break;
      case 2:
         if(this.getCharacterSprite().frameSet != 2) {
            done = false;
         }
         break;
      case 3:
         if(this.getCharacterSprite().frameSet != 3) {
            done = false;
         }
         break;
      case 4:
         if(this.getCharacterSprite().frameSet != 4) {
            done = false;
         }
         break;
      case 5:
         if(this.getCharacterSprite().frameSet != 5) {
            done = false;
         }
         break;
      case 7:
         done = this.paused;
         break;
      case 9:
         if(this.savedAnim != null) {
            this.setSprite(this.savedAnim);
            this.savedAnim = null;
         }

         this.paused = false;
         if(this.getCharacterSprite().frameSet != 0) {
            done = false;
         }
         break;
      default:
         done = false;
      }

      return done;
   }

   /**
    * Runs only when onAction returns false, and applies the change onAction found missing. Keys 0
    * to 5 set that animation frame. Key 7 saves the sprite and swaps in a copy of "ef_wing.anmt"
    * for non-"mnst" entities, then pauses. Key 9 unpauses and goes to frame 0. Exceptions are
    * logged, not rethrown.
    */
   @Override
   public void onKey(int key) {
      if(!this.onAction(key)) {
         try {
            switch(key) {
            case 0:
               this.character.setAnimationFrame(0);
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
            case 7:
               if(!this.isKind("mnst")) {
                  this.savedAnim = this.getCharacterSprite();
                  AnimatedSprite sprite = (AnimatedSprite)ResourceCache.instance.getResourceDirect("ef_wing.anmt");
                  AnimatedSprite copy = (AnimatedSprite)sprite.copyTo((AbstractResource)null, false);
                  this.character.setAnimation(copy);
               }

               this.paused = true;
               break;
            case 9:
               this.paused = false;
               this.character.setAnimationFrame(0);
               break;
            default:
               break;
            }
         } catch (Exception e) {
            Console.error((new StringBuffer()).append("Ghost setB ").append(key).toString(), e);
         }
      }

   }

   /**
    * Removes only the first skill whose id matches. An unknown id leaves the list unchanged.
    */
   public void removeSkillById(int id) {
      ChainHead skills = this.getSkillList();
      GameItem skill = null;
      ListNode node = skills.getFirst();

      while(node != null) {
         if(((GameItem)node).getId() == id) {
            skill = (GameItem)node;
            break;
         }

         node = node.getNext();
      }

      if(skill != null) {
         skills.remove(skill);
      }

   }

   /**
    * Searches the values in namedItems, not the skill list, and returns the first item whose id
    * matches. It returns null when nothing matches or the table was never created. When several
    * items share the id, Hashtable order decides which one is returned.
    */
   public GameItem findSkillById(int id) {
      GameItem skill = null;
      if(this.namedItems != null) {
         Enumeration enu = this.namedItems.elements();

         while(enu.hasMoreElements()) {
            skill = (GameItem)enu.nextElement();
            if(skill.getId() == id) {
               return skill;
            }
         }
      }

      return null;
   }

   /**
    * Prefers the Piece's current animation, which may be a swapped overlay such as the wing
    * sprite. It falls back to the Entity model when there is no Piece or the Piece has no
    * animation yet.
    */
   @Override
   public AnimatedSprite getAnimationModel() {
      return this.character != null && this.character.getAnimation() != null?this.character.getAnimation():super.getAnimationModel();
   }

   /**
    * Run it after load so the Piece takes the loaded name. It gives the Piece its own copy of the
    * model only if the Piece has none, sets idle and current mode to 8, sets frame 0, and makes
    * this entity the Piece's script. Errors are logged. When it runs again after a reload, it
    * keeps the Piece's existing animation.
    */
   @Override
   public void initCharacter() {
      if(this.character != null) {
         try {
            this.character.setName(this.getName());
            if(this.character.getAnimation() == null) {
               AnimatedSprite e = super.getAnimationModel();
               AnimatedSprite copy = (AnimatedSprite)e.copyTo((AbstractResource)null, false);
               this.character.setAnimation(copy);
            }

            this.character.setIdleMode((byte)8);
            this.character.setMode((byte)8);
            this.character.setAnimationFrame(0);
            this.character.setScript(this);
         } catch (Exception ex) {
            Console.error((new StringBuffer()).append("Ghost.initCharacter ").append(this.getName()).toString(), ex);
         }
      }

   }
}

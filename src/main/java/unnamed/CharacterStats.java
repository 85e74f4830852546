/*
 * Holds a character's stats as a data record and keeps typed copies of frequently read properties
 * in fields. Setters pass the value to the parent record and mirror it into the matching field. hp
 * and mp are clamped before being stored. Getters return the field and refill it from the parent
 * record when it still looks unset: zero or below for numbers, null for strings, and also empty
 * for name and stand name. Animation lookups read the "anmt" property and resolve it through the
 * shared resource cache, falling back to fixed default models.
 */
package unnamed;

public class CharacterStats extends DataRecord
{
  private String name;
  private int hp;
  private int maxHp;
  private int mp;
  private int maxMp;
  private long exp;
  private long maxExp;
  private int grade;
  private String useTool;
  private String standName;
  private short qiane;

  /**
   * Supplies a fresh CharacterStats when no target is given, so the parent's copy lands in an
   * object of this subclass.
   */
  @Override
  public final DataRecord copyTo(DataRecord target)
  {
    return super.copyTo(target == null ? new CharacterStats() : target);
  }

  /**
   * Only "exp" and "mxexp" are mirrored into fields; other long keys reach the parent record
   * alone.
   */
  @Override
  public void setLong(String key, long value) {
    super.setLong(key, value);
    if ("exp".equals(key))
      this.exp = value;
    else if ("mxexp".equals(key))
      this.maxExp = value;
  }

  /**
   * The parent record keeps the value as given, including an empty string, while the field stores
   * empty as null so the lazy getter reads the record again.
   */
  @Override
  public final void setString(String key, String value)
  {
    super.setString(key, value);
    if ("usetl".equals(key)) {
      this.useTool = value;
      if ("".equals(value))
        this.useTool = null;
    } else if ("name".equals(key)) {
      this.name = value;
      if ("".equals(value))
        this.name = null;
    } else if ("stanm".equals(key)) {
      this.standName = value;
      if ("".equals(value))
        this.standName = null;
    }
  }

  /**
   * For "anmt" the value comes from the cached resource named by that property plus ".anmt". It is
   * null when the name is missing or empty, or when the cache returns nothing. Other keys go to
   * the parent.
   */
  @Override
  public Object computeValue(String key) {
    Object value;
    if ("anmt".equals(key)) {
      String animResName = getString2("anmt");
      AbstractResource sprite;
      if ((animResName != null) && (!"".equals(animResName))) {
        sprite = (AnimatedSprite)ResourceCache.instance.getResource(new StringBuffer().append(getString2("anmt")).append(".anmt").toString());
      } else {
        sprite = null;
      }
      value = sprite != null ? sprite.copyTo((AbstractResource)null, false) : null;
    } else {
      value = super.computeValue(key);
    }
    return value;
  }

  /**
   * hp and mp are clamped to zero from below before both the field and the parent record receive
   * them, so setInt2("hp", -15) stores 0 in both; max values and grade are stored unchanged.
   */
  @Override
  public void setInt2(String key, int value) {
    int valueInt = 0;
    if ("hp".equals(key)) {
      if (value <= 0) {
        value = 0;
      }
      this.hp = value;
    } else if ("mp".equals(key)) {
      if (value > 0) {
        valueInt = value;
      }
      this.mp = valueInt;
      value = valueInt;
    } else if ("maxhp".equals(key)) {
      this.maxHp = value;
    } else if ("maxmp".equals(key)) {
      this.maxMp = value;
    } else if ("grade".equals(key)) {
      this.grade = value;
    }

    super.setInt2(key, value);

    // qiane is read back after the parent has stored it, so the short field holds whatever
    // getShort yields for that key.
    if ("qiane".equals(key))
      this.qiane = getShort("qiane");
  }

  @Override
  public final String getName()
  {
    if ((this.name == null) || ("".equals(this.name))) {
      this.name = super.getName();
    }
    return this.name;
  }

  /**
   * A stored hp of 0 counts as unset, so while hp is 0 each call reads "hp" from the parent record
   * again.
   */
  public final int getHp()
  {
    if (this.hp <= 0) {
      this.hp = super.getInt2("hp");
    }
    return this.hp;
  }

  public final int getMaxHp() {
    if (this.maxHp <= 0) {
      this.maxHp = super.getInt2("maxhp");
    }
    return this.maxHp;
  }

  public final int getMp() {
    if (this.mp <= 0) {
      this.mp = super.getInt2("mp");
    }
    return this.mp;
  }

  public final int getMaxMp() {
    if (this.maxMp <= 0) {
      this.maxMp = super.getInt2("maxmp");
    }
    return this.maxMp;
  }

  public final long getExp() {
    if (this.exp <= 0L) {
      this.exp = super.getLong("exp");
    }
    return this.exp;
  }

  public final long getMaxExp() {
    if (this.maxExp <= 0L) {
      this.maxExp = super.getLong("mxexp");
    }
    return this.maxExp;
  }

  public final int getGrade2() {
    if (this.grade <= 0) {
      this.grade = super.getInt2("grade");
    }
    return this.grade;
  }

  /**
   * Only null triggers a reload here, whereas getName and getStandName also treat an empty string
   * as unset.
   */
  public final String getUseTool() {
    if (this.useTool == null) {
      this.useTool = getString2("usetl");
    }
    return this.useTool;
  }

  public final String getStandName() {
    if ((this.standName == null) || ("".equals(this.standName))) {
      this.standName = getString2("stanm");
    }
    return this.standName;
  }

  public final short getQiane() {
    if (this.qiane <= 0) {
      this.qiane = getShort("qiane");
    }
    return this.qiane;
  }

  /**
   * Without an animation name the fixed default model is returned. A record of kind "spet" is
   * looked up under the "mt_" group while a local player exists; the last argument is true for any
   * pet other than that player's side pet. All other records fetch by name with the default model
   * as fallback.
   */
  public AnimatedSprite getAnimationModel()
  {
    String animName = getString2("anmt");
    AnimatedSprite sprite;
    if ((animName == null) || ("".equals(animName)))
    {
      sprite = (AnimatedSprite)ResourceCache.instance.getResource("mt_jz_00.anmt");
      return sprite;
    }
    if ((isKind("spet")) && (Player.localPlayer != null))
    {
        sprite = (AnimatedSprite)ResourceCache.instance.getGroupedResource("mt_", new StringBuffer().append(animName).append(".anmt").toString(), this != Player.localPlayer.getSidePet());
    }
    else sprite = (AnimatedSprite)ResourceCache.instance.fetchResource(new StringBuffer().append(animName).append(".anmt").toString(), "mt_jz_00.anmt");

    return sprite;
  }

  /**
   * Resolves the name in the same way with the NPC default model; any exception from the lookup is
   * logged with the character's name and replaced by that default.
   */
  public final AnimatedSprite getNpcAnimationModel()
  {
    AnimatedSprite sprite = null;
    String s = getString2("anmt");
    if ((s == null) || ("".equals(s))) {
      sprite = (AnimatedSprite)ResourceCache.instance.getResource("npc_de.anmt");
    } else
      try {
        sprite = (AnimatedSprite)ResourceCache.instance.fetchResource(new StringBuffer().append(s).append(".anmt").toString(), "npc_de.anmt");
      } catch (Exception e) {
        Console.error(new StringBuffer().append("getNpcAnimationModel ").append(getName()).toString(), e);
        sprite = (AnimatedSprite)ResourceCache.instance.getResource("npc_de.anmt");
      }
    return sprite;
  }
}

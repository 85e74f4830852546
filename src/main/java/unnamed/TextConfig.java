/*
 * Static text lookups over five string-table catalogs (global, equipment, combo, skill and
 * pop-up), each loaded from a resource named by its prefix plus ".cxml". initCatalogs must run
 * before any getter, since every getter dereferences a catalog field that is null until then. Name
 * lookups go through getNameOf, and attribute lookups go through getAttr with a fixed attribute
 * name.
 */
package unnamed;

public final class TextConfig extends DataRecord
{
  private static TextConfig globalCatalog;
  private static TextConfig equipCatalog;
  private static TextConfig comboCatalog;
  private static TextConfig skillCatalog;
  private static TextConfig popCatalog;

  /**
   * Private, so the only instances are the five catalogs built by initCatalogs.
   */
  private TextConfig(String prefix)
  {
    this.kind = prefix;
    this.module = ((StringTable)ResourceCache.instance.getResourceDirect(new StringBuffer().append(prefix).append(".cxml").toString()));
  }

  public static String loadModule(String code)
  {
    return globalCatalog.getNameOf(code);
  }

  public static String getGlobalAlias(String code)
  {
    return globalCatalog.getNameOf(code);
  }

  public static String getGlobalDesc(String code)
  {
    return globalCatalog.getNameOf(code);
  }

  public static String getGlobalInfo(String code)
  {
    return globalCatalog.getNameOf(code);
  }

  public static String getGlobalTitle(String code)
  {
    return globalCatalog.getNameOf(code);
  }

  public static String getGlobalAnimation(String code)
  {
    return globalCatalog.getAttr(code, "anmt");
  }

  public static String getGlobalIcon(String code)
  {
    return globalCatalog.getAttr(code, "icon");
  }

  public static String getGlobalValue(String code)
  {
    return globalCatalog.getAttr(code, "value");
  }

  public static String getEquipFullPos(String code)
  {
    return equipCatalog.getAttr(code, "fullpos");
  }

  public static String getEquipName(String code)
  {
    return equipCatalog.getAttr(code, "name");
  }

  public static void initCatalogs()
  {
    globalCatalog = new TextConfig("cglb");
    equipCatalog = new TextConfig("ceqp");
    comboCatalog = new TextConfig("cmbl");
    skillCatalog = new TextConfig("cskl");
    popCatalog = new TextConfig("cpop");
  }

  public static String getEquipValue(String code)
  {
    return equipCatalog.getAttr(code, "value");
  }

  public static String getPopText(String code)
  {
    return popCatalog.getNameOf(code);
  }

  public static String getGlobalLabel(String code)
  {
    return globalCatalog.getNameOf(code);
  }

  public static String getSkillText(String code)
  {
    return skillCatalog.getNameOf(code);
  }

  public static String getSkillIcon(String code)
  {
    return skillCatalog.getAttr(code, "icon");
  }

  /**
   * parseInt throws NumberFormatException when the "contype" attribute is not a whole number.
   */
  public static int getComboType(String code)
  {
    return Integer.parseInt(comboCatalog.getAttr(code, "contype"));
  }

  public static String getComboText(String code)
  {
    return comboCatalog.getNameOf(code);
  }

  /**
   * Falls back to a fixed placeholder word when the global catalog has no name for the code.
   */
  public static String getGlobalTextOrNone(String code)
  {
    String str = globalCatalog.getNameOf(code);
    return str == null ? "Không" : str;
  }

  /**
   * Same lookup as getGlobalInfo, but returns "" instead of null.
   */
  public static String getGlobalTextOrEmpty(String code)
  {
    String str = globalCatalog.getNameOf(code);
    return str == null ? "" : str;
  }
}

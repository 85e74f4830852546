/*
 * One place in a pack: an "index", a category "cate", a count "num" and a nested record under
 * "item". computeValue derives frame and lock images and a count label from the slot and its item.
 * The text getters build detail strings from the item, using a creature summary when the category
 * is "pet". Most getters give -1 or "" when there is no item.
 */
package unnamed;

// 包裹格子
public final class ItemSlot extends DataRecord {

    public ItemSlot() {
    }

    // 构造itmz槽位
    public ItemSlot(final short n, final String type, final DataRecord item, final short count) {
        setInt2("index", n);
        setString("cate", type);
        setInt2("num", count);

        setChild("item", item);

        this.empty = false;
    }

    /**
     * Joins rows with <br/>: the name, then GameItem.infoRow rows for grade, "cary", "yaol", the
     * race label from TextConfig and the value GhostCharacter.log gives for "zc" and "zcm". A null
     * or empty creature gives a fixed placeholder text.
     */
    public static String describeCreature(final GhostCharacter o) {
        if (o == null || o.isEmpty()) {
            return "Kh\u00f4ng";
        }
        final StringBuffer toInfo = new StringBuffer();
        toInfo.append(o.getName()).append("<br/>").append(GameItem.infoRow("C\u1ea5p \u0111\u1ed9 ", o.getGrade())).append("<br/>").append(GameItem.infoRow("C\u1ea5p \u0111\u1ed9 \u0111em theo", o.getInt2("cary") + "")).append("<br/>").append(GameItem.infoRow("Y\u00eau l\u1ef1c", o.getString2("yaol"))).append("<br/>").append(GameItem.infoRow("Ch\u1ee7ng t\u1ed9c", TextConfig.getGlobalLabel(o.getString2("race")))).append("<br/>").append(GameItem.infoRow("\u0110\u1ed9 trung th\u00e0nh", o.log("zc", "zcm")));
        return toInfo.toString();
    }

    @Override
    public final DataRecord copyTo(DataRecord n) {
        if (n == null) {
            n = new ItemSlot();
        }
        n.setInt2("index", this.getShort("index"));
        final DataRecord item = this.getItem();
        if (item != null) {
            n.setString("cate", this.getString2("cate"));
            n.setInt2("num", this.getShort("num"));
            n.setChild("item", item.copyTo(null));

            n.empty = false;
        }
        else {
            n.empty = true;
        }
        return super.copyTo(n);
    }

    // 数据模块：Refresh method
    @Override
    public final Object computeValue(final String n) {
        // An empty slot falls through to the base icon. A filled slot whose item is missing or
        // empty gives null.
        if ("icon".equals(n) && !this.isEmpty()) {
            if (this.getItem() == null || this.getItem().isEmpty()) {
                return null;
            }
            return this.getItem().getIcon();
        }
        else {
            if ("icolo".equals(n)) {
                // An empty place shows its frame, so that a page of places shows each of them.
                if (this.isEmpty()) {
                    return "ioth_e.cpng";
                }
                // The slot's own "color" wins, and the item's color is used only when that is "".
                // Each of four colors maps to a frame image, e.g. "blue" gives "ioth_b.cpng", and
                // any other value gives null.
                String value = this.getString2("color");
                if ("".equals(value)) {
                    if (this.getItem() == null || this.getItem().isEmpty()) {
                        value = "";
                    }
                    else {
                        value = this.getItem().getString2("color");
                    }
                }
                if ("green".equals(value)) {
                    return "ioth_g.cpng";
                }
                if ("blue".equals(value)) {
                    return "ioth_b.cpng";
                }
                if ("purpl".equals(value)) {
                    return "ioth_p.cpng";
                }
                if ("orage".equals(value)) {
                    return "ioth_o.cpng";
                }
                return null;
            }
            else if ("num1".equals(n)) {
                if (this.isEmpty()) {
                    return null;
                }
                // Counts below 2 show no label, so a single item has no number.
                if (this.getShort("num") < 2) {
                    return null;
                }
                return this.getShort("num") + "";
            }
            else if ("lock1".equals(n)) {
                if (this.isEmpty()) {
                    return null;
                }
                if (this.getItem() == null || this.getItem().isEmpty()) {
                    return null;
                }
                // Lock 2 and lock 1 pick two different images. Other values show none.
                final byte lock = this.getItem().getByte("lock");
                if (lock == 2) {
                    return "ui_lock01.cpng";
                }
                if (lock == 1) {
                    return "ui_lock02.cpng";
                }
                return null;
            }
            else {
                return super.computeValue(n);
            }
        }
    }

    public final DataRecord getItem() {
        return (DataRecord) this.getObject("item");
    }

    // 展示物品详情，灵兽则展示灵兽详情
    public final String getHeader() {
        final DataRecord item = this.getItem();
        if (item == null || item.isEmpty()) {
            return "";
        }
        // Pets use describeCreature. Other items are read through GameItem.getDetail.
        if (this.getString2("cate").equals("pet")) {
            return this.getDescription();
        }
        return ((GameItem) item).getDetail();
    }

    // 展示物品详情及数量
    public final String getDetail() {
        final StringBuffer dscRst = new StringBuffer();
        dscRst.append(this.getHeader());
        final DataRecord item = this.getItem();
        if (item == null || item.isEmpty()) {
            return dscRst.toString();
        }
        // The count row is left out for pets and for a missing item.
        if (this.getString2("cate").equals("pet")) {
            return dscRst.toString();
        }
        dscRst.append("<br/>").append(GameItem.infoRow("S\u1ed1 l\u01b0\u1ee3ng", new Integer(this.getShort("num"))));
        return dscRst.toString();
    }

    // 展示灵兽详情
    public final String getDescription() {
        return describeCreature((GhostCharacter) this.getItem());
    }

    // 简述
    public final String getSubtitle() {
        final DataRecord item = this.getItem();
        if (item == null || item.isEmpty()) {
            return "";
        }
        return ((GameItem) item).getShortDetail();
    }

    public final int getIndex() {
        return this.getShort("index");
    }

    public final String getCategory() {
        return this.getString2("cate");
    }

    public final int getItemId() {
        final DataRecord item = this.getItem();
        if (item == null || item.isEmpty()) {
            return -1;
        }
        return item.getId();
    }

    public final String getName2() {
        final DataRecord item = this.getItem();
        if (item == null || item.isEmpty()) {
            return "";
        }
        return item.getName();
    }

    public final String getType2() {
        // Unlike the other getters, an empty item still reports its type.
        final DataRecord item = this.getItem();
        if (item == null) {
            return "";
        }
        return item.getType();
    }

    public final int getGradeLevel() {
        final DataRecord item = this.getItem();
        if (item == null || item.isEmpty()) {
            return -1;
        }
        return item.getInt2("grade");
    }

    public final byte getPetRank() {
        final DataRecord item = this.getItem();
        if (item == null || item.isEmpty()) {
            return -1;
        }
        return item.getByte("petr");
    }

    public final int getCount() {
        return this.getShort("num");
    }

    @Override
    public final void notifyChange() {
        // Also fires "num1" so that watchers of the derived count label are told too.
        super.notifyChange();
        this.notifyChanged("num1");
    }

    public final String getPrice() {
        final DataRecord item = this.getItem();
        if (item == null) {
            return "";
        }
        // Formulas always show "1". Others use the item's "price" text, or "" when it is absent.
        if ("fmla".equals(this.getString2("cate"))) {
            return "1";
        }
        return item.getString2("price");
    }
}

/*
 * Holds a pack of item slots kept in the "itmzs" handler chain and lays them out over a fixed
 * number of places. arrangeSlots sets the filter mode and builds the layout. measure then tests
 * one slot against the mode from the last arrangeSlots call, returning 1 to keep it and 0 to drop
 * it. Lookups, consume and mergeSlot all work on arrangeSlots(1), which puts each slot at its
 * "index" and fills the gaps with blank slots.
 */
package unnamed;

// 包裹
public final class ItemPack extends DataRecord implements Measurer {
    /**
     * Filter code for measure. 1 and any code without a case accept every slot.
     */
    private int mode;
    /**
     * Carried over by copyTo. The number of places comes from "capc" instead.
     */
    private int capacity;

    {
        this.mode = 1;
    }

    public ItemPack() {
    }

    /**
     * Builds a non-empty pack with no slots. "capc" is set to 25, which arrangeSlots uses as the
     * place count.
     */
    public ItemPack(final short id, final int capacityIn) {
        setInt2("id", id);
        setInt2("capc", 25);

        this.capacity = capacityIn;
        this.empty = false;
    }

    /**
     * Place n of the full layout. It may be a new blank ItemSlot made for a gap, and that slot is
     * not in the handler chain.
     */
    private ItemSlot getSlot(final int n) {
        return (ItemSlot) arrangeSlots(1).getAt(n);
    }

    // 按当前筛选模式判断格子是否符合
    @Override
    public final int measure(final Object x) {
        switch (this.mode) {
            case 2: {
                final ItemSlot it = (ItemSlot) x;
                // Mode 2 keeps items whose "cnubt" is 1.
                return (!it.isEmpty() && ((GameItem) it.getItem()).getByte("cnubt") == 1) ? 1 : 0;
            }
            case 3: {
                final ItemSlot it = (ItemSlot) x;
                // Modes 3 and 4 keep non-prop slots with pet rank 1 and pet rank 0.
                return (!it.isEmpty() && !"prop".equals(it.getString2("cate")) && it.getPetRank() == 1) ? 1 : 0;
            }
            case 4: {
                final ItemSlot it = (ItemSlot) x;
                return (!it.isEmpty() && !"prop".equals(it.getString2("cate")) && it.getPetRank() == 0) ? 1 : 0;
            }
            case 5: {
                final ItemSlot it = (ItemSlot) x;
                // Modes 5, 7, 8, 9, 10, 13 and 18 each keep props of one item type. Mode 6 accepts
                // three types.
                return (!it.isEmpty() && "prop".equals(it.getString2("cate")) && "qlz".equals(it.getType2())) ? 1 : 0;
            }
            case 6: {
                final ItemSlot it = (ItemSlot) x;
                return (!it.isEmpty() && "prop".equals(it.getString2("cate")) && ("xys".equals(it.getType2()) || "zls".equals(it.getType2()) || "qlbcf".equals(it.getType2()))) ? 1 : 0;
            }
            case 7: {
                final ItemSlot it = (ItemSlot) x;
                return (!it.isEmpty() && "prop".equals(it.getString2("cate")) && "xhz".equals(it.getType2())) ? 1 : 0;
            }
            case 8: {
                final ItemSlot it = (ItemSlot) x;
                return (!it.isEmpty() && "prop".equals(it.getString2("cate")) && "fhz".equals(it.getType2())) ? 1 : 0;
            }
            case 9: {
                final ItemSlot it = (ItemSlot) x;
                return (!it.isEmpty() && "prop".equals(it.getString2("cate")) && "zhs".equals(it.getType2())) ? 1 : 0;
            }
            case 10: {
                final ItemSlot it = (ItemSlot) x;
                return (!it.isEmpty() && "prop".equals(it.getString2("cate")) && "xyf".equals(it.getType2())) ? 1 : 0;
            }
            case 11: {
                final ItemSlot it = (ItemSlot) x;
                // Mode 11 keeps the props that GameItem reports as single use.
                return (!it.isEmpty() && "prop".equals(it.getString2("cate")) && ((GameItem) it.getItem()).isSingleUse()) ? 1 : 0;
            }
            case 12: {
                final ItemSlot it = (ItemSlot) x;
                if (!it.isEmpty()) {
                    final String cate = it.getString2("cate");
                    // Props and formulas need "cntra" 1, "equp" and "pequp" need "bind" 0, and
                    // "fb" needs both "bind" and "lock" 0. Any other category gives 0, as does an
                    // "equp" item with bind 1.
                    return ("prop".equals(cate) || "fmla".equals(cate)) ? ((((GameItem) it.getItem()).getByte("cntra") == 1) ? 1 : 0) : ("pequp".equals(cate) || "equp".equals(cate)) ? ((((GameItem) it.getItem()).getByte("bind") == 0) ? 1 : 0) : ("fb".equals(cate) ? ((((GameItem) it.getItem()).getByte("bind") == 0 && ((GameItem) it.getItem()).getByte("lock") == 0) ? 1 : 0) : 0);
                }
                return 0;
            }
            case 13: {
                final ItemSlot it = (ItemSlot) x;
                return (!it.isEmpty() && "prop".equals(it.getString2("cate")) && ((GameItem) it.getItem()).getType().equals("ps")) ? 1 : 0;
            }
            case 14: {
                final ItemSlot it = (ItemSlot) x;
                // Mode 14 keeps non-prop slots with pet rank 0 whose type TextConfig maps to one
                // of four positions.
                if (!it.isEmpty() && !"prop".equals(it.getString2("cate")) && it.getPetRank() == 0) {
                    final String t = TextConfig.getEquipFullPos(it.getType2());
                    return ("bosom".equals(t) || "hand".equals(t) || "head".equals(t) || "wrist".equals(t)) ? 1 : 0;
                }
                return 0;
            }
            case 15: {
                final ItemSlot it = (ItemSlot) x;
                if (!it.isEmpty()) {
                    final String cate = it.getString2("cate");
                    // Mode 15 is mode 12 without the "fb" case, so "fb" slots give 0.
                    return ("prop".equals(cate) || "fmla".equals(cate)) ? ((((GameItem) it.getItem()).getByte("cntra") == 1) ? 1 : 0) : ("pequp".equals(cate) || "equp".equals(cate)) ? ((((GameItem) it.getItem()).getByte("bind") == 0) ? 1 : 0) : 0;
                }
                return 0;
            }
            case 17: {
                final ItemSlot it = (ItemSlot) x;
                if (!it.isEmpty()) {
                    final String cate = it.getString2("cate");
                    // Mode 17 keeps locked items (lock 1 or 2) outside props and formulas, and for
                    // non-"fb" slots it also drops pet rank 1. Mode 16 does the same for lock 0.
                    if (!"prop".equals(cate) && !"fmla".equals(cate)) {
                        if ("fb".equals(cate)) {
                            return (it.getItem().getByte("lock") == 2 || it.getItem().getByte("lock") == 1) ? 1 : 0;
                        }
                        return (it.getPetRank() != 1 && (it.getItem().getByte("lock") == 2 || it.getItem().getByte("lock") == 1)) ? 1 : 0;
                    }
                }
                break;
            }
            case 16: {
                final ItemSlot it = (ItemSlot) x;
                if (!it.isEmpty()) {
                    final String cate = it.getString2("cate");
                    if (!"prop".equals(cate) && !"fmla".equals(cate)) {
                        if ("fb".equals(cate)) {
                            return (it.getItem().getByte("lock") == 0) ? 1 : 0;
                        }
                        return (it.getPetRank() != 1 && it.getItem().getByte("lock") == 0) ? 1 : 0;
                    }
                }
                break;
            }
            case 18: {
                final ItemSlot it = (ItemSlot) x;
                return (!it.isEmpty() && "prop".equals(it.getString2("cate")) && "yhs".equals(it.getType2())) ? 1 : 0;
            }
            case 19: {
                final ItemSlot it = (ItemSlot) x;
                if (!it.isEmpty()) {
                    final String cate = it.getString2("cate");
                    // Mode 19 keeps slots that are not props, formulas or equipment and whose lock
                    // is neither 1 nor 2.
                    return (!"prop".equals(cate) && !"fmla".equals(cate) && !"equp".equals(cate) && !"pequp".equals(cate) && it.getItem().getByte("lock") != 2 && it.getItem().getByte("lock") != 1) ? 1 : 0;
                }
                break;
            }
            default: {
                return 1;
            }
        }
        // Reached by modes 16 and 17 when the slot is empty or a prop or formula, and by mode 19
        // when the slot is empty.
        return 0;
    }

    @Override
    public final DataRecord copyTo(final DataRecord n) {
        ItemPack pack;
        if ((pack = (ItemPack) n) == null) {
            pack = new ItemPack();
        }
        pack.setInt2("id", getId());
        pack.setInt2("capc", 25);
        pack.capacity = this.capacity;
        pack.empty = false;
        final Cursor2 cursor = findHandler("itmzs").getCursor(this);
        ItemSlot slot = null;
        ItemSlot item;
        if (cursor.hasNext()) {
            slot = (ItemSlot) cursor.next();
            // The cursor is read one ahead, so the current slot is added after the next one is
            // fetched. The loop ends after adding the slot that has no successor.
            do {
                if (cursor.hasNext()) {
                    item = (ItemSlot) cursor.next();
                }
                else {
                    item = null;
                }
                pack.addHandler("itmzs", (ValueNode) slot.copyTo(null));
                slot = item;
            } while (item != null);
        }
        else {
            pack.addHandler("itmzs", (ValueNode) new ItemSlot());
        }
        return super.copyTo(pack);
    }

    /**
     * Sets mode to n and lays slots over "capc" places, leaving out slots past that count. With n
     * 1 the chain's own slots go to the place equal to their "index", and blank slots fill the
     * gaps: with capc 4 and slots at index 0 and 2, places 1 and 3 get blank slots. Any other n
     * places copies of the slots in chain order without index checks. No filtering happens here.
     */
    public final ChainHead arrangeSlots(final int n) {
        final boolean check;
        ChainHead x = this.findHandler("itmzs");
        if (n == 1) {
            check = true;
            this.mode = 1;
        }
        else {
            check = false;
            this.mode = n;
            x = new ChainHead();
            final Cursor2 cursor = this.findHandler("itmzs").getCursor(this);
            ItemSlot slot = null;
            ItemSlot item;
            if (cursor.hasNext()) {
                slot = (ItemSlot) cursor.next();
                do {
                    if (cursor.hasNext()) {
                        item = (ItemSlot) cursor.next();
                    }
                    else {
                        item = null;
                    }
                    x.add((ValueNode) slot.copyTo(null));
                    slot = item;
                } while (item != null);
            }
        }
        final ChainHead chainHead = new ChainHead();
        ItemSlot itemSlot;
        ItemSlot slot2;
        if ((itemSlot = (ItemSlot) x.getFirst()) == null) {
            itemSlot = null;
        }
        for (int i = this.getInt2("capc"), j = 0; j < i; ++j) {
            if (itemSlot == null) {
                slot2 = null;
                chainHead.add((ValueNode) new ItemSlot());
            }
            else if (check && !itemSlot.isEmpty() && j != itemSlot.getShort("index")) {
                slot2 = null;
                chainHead.add((ValueNode) new ItemSlot());
            }
            else {
                slot2 = (ItemSlot) itemSlot.getNext();
                chainHead.add((ValueNode) itemSlot);
                itemSlot = slot2;
            }
        }
        return chainHead;
    }

    // 消耗物品：该扣数量就扣，扣完则清空
    public final void consume(final int n, final String s, final int n2, final int n3, final String s2) {
        final ItemSlot slot = this.getSlot(n);
        String x = null;
        int id = 0;
        if (this.isKind("spck")) {
            x = slot.getString2("type");
            id = slot.getId();
        }
        else {
            x = slot.getString2("cate");
            id = slot.getItemId();
        }
        if (s.equals(x) && n2 == id) {
            final int n4 = slot.getShort("num") - n3;
            if (n4 <= 0) {
                slot.clear();
            }
            else {
                slot.setInt2("num", n4);
            }
            slot.notifyChange();
        }
        else {
            Console.logError("\u027e\ufffd\ufffd\ufffd\ufffd\u01b7\u02a7\ufffd\ufffd->" + s2 + ":" + n + " " + s + " " + n2 + " : " + x + " " + id);
        }
    }

    // 将物品合并到对应格子，若该格为空则复制，否则叠加数量
    public final void mergeSlot(final ItemSlot x) {
        final short index = x.getShort("index");
        final ItemSlot slot = this.getSlot(index);
        if (slot.isEmpty()) {
            x.copyTo(slot);
        }
        else {
            slot.setInt2("num", slot.getShort("num") + x.getShort("num"));
        }
        slot.notifyChange();
    }

    // 按类别和类型查找格子
    public final ItemSlot findByCategoryType(final String s, final String s2) {
        final ChainHead arrangeSlots = this.arrangeSlots(1);
        ListNode listNode = null;
        ItemSlot itemSlot;
        for (listNode = arrangeSlots.getFirst(); listNode != null; listNode = listNode.getNext()) {
            itemSlot = (ItemSlot) listNode;
            if (s.equals(itemSlot.getString2("cate")) && s2.equals(itemSlot.getType2())) {
                break;
            }
        }
        itemSlot = null;
        if (listNode != null) {
            itemSlot = (ItemSlot) listNode;
        }
        return itemSlot;
    }

    // 按类别和物品id查找格子
    public final ItemSlot findByCategoryId(final String s, final int n) {
        final ChainHead arrangeSlots = this.arrangeSlots(1);
        ListNode listNode = null;
        ItemSlot itemSlot;
        for (listNode = arrangeSlots.getFirst(); listNode != null; listNode = listNode.getNext()) {
            itemSlot = (ItemSlot) listNode;
            if (s.equals(itemSlot.getString2("cate")) && n == itemSlot.getItemId()) {
                break;
            }
        }
        itemSlot = null;
        if (listNode != null) {
            itemSlot = (ItemSlot) listNode;
        }
        return itemSlot;
    }

    /**
     * Full layout with the filter mode reset to 1.
     */
    public final ChainHead getItems() {
        return this.arrangeSlots(1);
    }
}

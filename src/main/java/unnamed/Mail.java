/*
 * Mail record whose display keys build sender, time and body text and expose up to four attached
 * slots, "itm0" to "itm3", from the RecordGroup stored under "pack".
 */
package unnamed;

// 邮件项
public final class Mail extends DataRecord {

    /**
     * Walks the slot list to position n and returns a copy of that slot, or null when the list is
     * shorter, e.g. n 3 on a two-slot list.
     */
    private DataRecord getItemAt(final int n) {
        final ListNode first = this.getSlotList().getFirst();
        final int i = 0;
        ItemSlot it = null;
        int cursor = i;
        ListNode next;
        for (next = first; next != null; next = next.getNext()) {
            if (cursor == n) {
                it = (ItemSlot) next;
                break;
            }
            ++cursor;
        }
        ItemSlot itemSlot = null;
        if (next != null) {
            itemSlot = (ItemSlot) it.copyTo(null);
        }
        return itemSlot;
    }

    @Override
    public final DataRecord copyTo(final DataRecord n) {
        // Creates a Mail when no target is given, then copies the base fields.
        final DataRecord m = super.copyTo((n == null) ? new Mail() : n);
        return m;
    }

    // 数据模块：Refresh method
    @Override
    public final Object computeValue(final String n) {
        if ("smes".equals(n)) {
            final StringBuffer dsc = new StringBuffer();
            dsc.append("Ng\u01b0\u1eddi g\u1eedi:").append(this.getString2("from")).append("<br/>");
            dsc.append("Th\u1eddi gian g\u1eedi:").append(this.getString2("time")).append("<br/>");
            dsc.append(this.getString2("desc"));
            return dsc.toString();
        }
        if ("itm0".equals(n)) {
            return this.getItemAt(0);
        }
        if ("itm1".equals(n)) {
            return this.getItemAt(1);
        }
        if ("itm2".equals(n)) {
            return this.getItemAt(2);
        }
        if ("itm3".equals(n)) {
            return this.getItemAt(3);
        }
        return super.computeValue(n);
    }

    /**
     * The "pack" field must hold a RecordGroup for the cast and call to work.
     */
    public final ChainHead getSlotList() {
        return ((RecordGroup) this.getChild("pack")).getRecords();
    }
}

package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

import java.util.Vector;

/**
 * Base controller of the main frame: the login and the session it opens, the paging of the
 * server's lists, the packets held back during a battle, and the widget helpers the other
 * controllers share. SettingsScreen is the one instance.
 */
public class MainFrameController implements ProductLabels, MessageListener2, SceneNames, ArgsPredicate
{
    public static MainFrameController instance;
    /** The account name typed at login. */
    public static String userName;
    /** Set when the login answered that the account was just registered. */
    public static boolean showRegMessage;
    public static MessageChannel packetSender = MainMIDlet.gameMenu;

    /** The chosen area: its id and its address. */
    public int userId;
    public String statusText;
    /** The session id the login answered with. */
    public int pendingPackets;

    /** The page shown, counted from 1, and the number of pages of the list. */
    public int currentPage = 1;
    public int pageCount;
    private LayoutPanel pagedList;
    private ValueNode moreItem;
    /** Packets that arrived during a battle; they are handled when it ends. */
    public final Vector deferred = new Vector();

    protected MainFrameController()
    {
    }

    // ------------------------------------------------------------------ widget helpers

    /**
     * The named children in shown become visible, those in hidden invisible; a null name or
     * list is passed over.
     */
    public static void setComponentsVisible(Widget widget, String[] shown, String[] hidden)
    {
        setEach(widget, shown, true, false);
        setEach(widget, hidden, false, false);
    }

    /**
     * The named children in enabled can be used, those in disabled not.
     */
    public static void applyToggleStates(Widget widget, String[] enabled, String[] disabled)
    {
        setEach(widget, enabled, true, true);
        setEach(widget, disabled, false, true);
    }

    private static void setEach(Widget widget, String[] names, boolean on, boolean active)
    {
        if (widget == null || names == null)
            return;
        for (int i = 0; i < names.length; i++)
        {
            Widget child = names[i] != null ? widget.findByName(names[i]) : null;
            if (child == null)
                continue;
            if (!active)
                child.setVisible(on);
            else if (child instanceof ActionWidget)
                ((ActionWidget) child).setActive(on);
        }
    }

    /**
     * The text after the last occurrence of the heading, or the whole text without it.
     */
    public static String cutAtLast(String text, String heading)
    {
        int at = text != null ? text.lastIndexOf(heading) : -1;
        return at >= 0 ? text.substring(at + heading.length()).trim() : text;
    }

    // ------------------------------------------------------------------ paging

    /**
     * Back to the first page of a new list.
     */
    public void resetState()
    {
        currentPage = 1;
        pageCount = 0;
        moreItem = null;
    }

    /**
     * The page to ask the server for, counted from 0.
     */
    public int pageOffset()
    {
        return currentPage - 1;
    }

    public int nextPage()
    {
        if (hasNextPage())
            currentPage++;
        return pageOffset();
    }

    public int previousPage()
    {
        if (hasPreviousPage())
            currentPage--;
        return pageOffset();
    }

    public int getPageCount()
    {
        return pageCount;
    }

    public boolean hasNextPage()
    {
        return currentPage < pageCount;
    }

    public boolean hasPreviousPage()
    {
        return currentPage > 1;
    }

    public boolean isMultiPage()
    {
        return pageCount > 1;
    }

    public boolean isPageValid(int page)
    {
        return page >= 1 && page <= pageCount;
    }

    /**
     * The server's answer for a list: the page it holds (counted from 0) and the page count; the
     * label shows "page/count". The list then shows that page only: its rows are taken out.
     */
    public void updatePageLabel(LayoutPanel list, int page, int count, Widget label)
    {
        if (list != null)
            list.invalidateAncestors();
        pagedList = list;
        currentPage = page + 1;
        pageCount = count;
        String text = new StringBuffer().append(currentPage).append("/").append(Math.max(count, 1)).toString();
        if (label instanceof ActionWidget)
            ((ActionWidget) label).setLabel(text);
        else if (label instanceof TextWidget)
            ((TextWidget) label).setText(text);
    }

    public void bindList(LayoutPanel list)
    {
        pagedList = list;
    }

    /**
     * Takes the "more" row out of the list before the next page is added to it.
     */
    public void finishPaging(LayoutPanel list)
    {
        if (list != null)
            pagedList = list;
        if (pagedList != null && moreItem != null)
            pagedList.removeItem(moreItem);
        moreItem = null;
    }

    /**
     * Puts a "more" row at the end of the list while a next page is there; choosing it loads the
     * next page. A null list means the list last bound.
     */
    public void refreshMoreItem(LayoutPanel list)
    {
        finishPaging(list);
        if (pagedList != null && hasNextPage())
        {
            moreItem = new ValueNode();
            moreItem.setValue("txt", UiLoader.translate("more"));
            moreItem.setValue("left", UiLoader.translate("more"));
            pagedList.addItem(moreItem);
        }
    }

    /**
     * Whether the row is the "more" row.
     */
    public boolean isCurrentScreen(ValueNode row)
    {
        return row != null && row == moreItem;
    }

    public boolean isOtherItem(ValueNode row)
    {
        return row != null;
    }

    /**
     * A list row of which count was taken (bought, revoked): it stays with what is left of its
     * count (under key) while that is above 0, else it leaves the list. Returns whether the row
     * stays.
     */
    public boolean consumeItem(Widget list, ValueNode row, String key, Object count)
    {
        int left = 0;
        if (count instanceof Number)
            left = ((Number) count).intValue();
        else if (count != null)
        {
            try
            {
                left = Integer.parseInt(count.toString().trim());
            }
            catch (NumberFormatException e)
            {
                left = 0;
            }
        }
        if (row == null)
            return false;
        if (key != null && key.length() > 0 && row instanceof DataRecord)
        {
            left = ((DataRecord) row).getInt2(key) - left;
            if (left > 0)
            {
                ((DataRecord) row).setInt2(key, left);
                return true;
            }
        }
        if (list instanceof LayoutPanel)
            ((LayoutPanel) list).removeItem(row);
        return false;
    }

    // ------------------------------------------------------------------ packets

    /**
     * During a battle a packet is held back; it returns true then, and the battle's end hands it
     * on again.
     */
    public boolean queueBatchPacket(Packet packet)
    {
        if (BattleScene.current == null || deferred.contains(packet))
            return false;
        deferred.addElement(packet);
        return true;
    }

    // ------------------------------------------------------------------ login

    /**
     * Sends the name and password typed on the login screen.
     */
    public void login()
    {
        Widget screen = MainMIDlet.getWidget("main");
        if (screen == null)
            return;
        String name = ((TextFieldWidget) screen.findByName("name")).getLabel();
        String password = ((TextFieldWidget) screen.findByName("pswd")).getLabel();
        if (name == null || name.trim().length() == 0 || password == null || password.length() == 0)
        {
            MainMIDlet.showInfoNoIcon(UiLoader.translate("login_empty"));
            return;
        }
        userName = name.trim();
        packetSender.newMessage((byte) 1, (byte) 1)
                .writeString(userName)
                .writeString(password)
                .enqueue();
    }

    /**
     * Leaves the role list for the login screen.
     */
    public void exitToMain()
    {
        resetState();
        MainMIDlet.loginMenu = null;
        MainMIDlet.openFrame("main", null);
    }

    @Override
    public boolean onOutgoing(Packet packet)
    {
        switch (packet.getRoute())
        {
            // Login answer: the session id, whether the account was just registered, and the
            // account record. The area list (route 261) follows.
            case 257:
                pendingPackets = packet.readInt();
                showRegMessage = packet.readByte() == 1;
                DataRecord account = new DataRecord();
                account.load(packet.body.input, "acct");
                MainMIDlet.loginMenu = account;
                return true;
            default:
                return false;
        }
    }

    /**
     * A refused login: the server's text is shown.
     */
    @Override
    public boolean onIncoming(Packet packet)
    {
        if (packet.getRoute() == 257)
        {
            MainMIDlet.showInfoNoIcon(packet.readString());
            return true;
        }
        return false;
    }

    @Override
    public boolean accepts(Object command, Object[] args)
    {
        if ("login".equals(command))
        {
            login();
            return true;
        }
        return handleGoCommand(command, args) || handleSettingsCommand(command, args)
                || handleExtraCommand(command, args);
    }

    protected boolean handleGoCommand(Object command, Object[] args)
    {
        return false;
    }

    protected boolean handleSettingsCommand(Object command, Object[] args)
    {
        return false;
    }

    protected boolean handleExtraCommand(Object command, Object[] args)
    {
        return false;
    }
}

/*
 * Plain holder for one stamp category: its name, icon, item count, ticket count and ticket id,
 * plus a separate name for display.
 */
package com.brividex.mechikaboola.app.model;

public class StampCategory {
    public String name;
    public String icon;
    public int itemNum;
    public int ticketNum;
    public int ticketId;
    public String dispName;

    public StampCategory(String name, String icon, int item_num, int ticket_num, int ticket_id, String disp_name) {
        this.name = name;
        this.icon = icon;
        itemNum = item_num;
        ticketNum = ticket_num;
        ticketId = ticket_id;
        dispName = disp_name;
    }

}

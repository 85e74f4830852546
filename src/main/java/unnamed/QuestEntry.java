/*
 * Quest record that turns its child record groups into link-bearing HTML text and into a map
 * position to travel to. Its lists come from child groups named "dsts", "tkpt", "jpos", "fpos",
 * "awds" and "awdc". buildTaskHtml joins them into the "desc" value, and findNextTarget picks one
 * position. Dialog scripts are fetched lazily: getDialog sends a request through the shared
 * channel with this entry as the handler. onOutgoing on route 2056 then stores the returned script
 * and starts it.
 */
package unnamed;

import com.ea.product.MainMIDlet;
import com.ea.product.ProductLabels;

public final class QuestEntry extends DataRecord implements ProductLabels, MessageListener2, SceneNames {

   /**
    * Null until a route 2056 reply arrives. A later reply with a null script clears it again.
    */
   public ScriptRunner script;
   /**
    * Static, read from MainMIDlet.gameMenu when the class initializes, so every entry sends
    * through the same channel.
    */
   public static MessageChannel channel = MainMIDlet.gameMenu;


   public String getState() {
      return this.getString2("state");
   }

   /**
    * A null argument allocates a new QuestEntry, so the copy keeps this subclass.
    */
   @Override
   public DataRecord copyTo(DataRecord dst) {
      if(dst == null) {
         dst = new QuestEntry();
      }

      return super.copyTo(dst);
   }

   /**
    * Does not block. While no script is held, each call enqueues a (8, 8) request carrying the id
    * and "state", then returns null. The script appears only after onOutgoing handles the reply,
    * so repeated calls before then send repeated requests.
    */
   public ScriptRunner getDialog() {
      if(this.script == null) {
         Packet pk = channel.newMessage((byte)8, (byte)8).writeInt(this.getId()).writeString(this.getString2("state"));
         pk.handler = this;
         pk.enqueue();
      }

      return this.script;
   }

   /**
    * Starts a held script with false. With no script held, it only sends the request from
    * getDialog.
    */
   public void refreshDialog() {
      ScriptRunner sr = this.getDialog();
      if(sr != null) {
         sr.start(false);
      }

   }

   /**
    * Like the other list getters, this requires the named child to exist as a RecordGroup, or the
    * cast fails.
    */
   public ChainHead getJposList() {
      RecordGroup rg = (RecordGroup)this.getChild("jpos");
      return rg.getRecords();
   }

   public ChainHead getFposList() {
      RecordGroup rg = (RecordGroup)this.getChild("fpos");
      return rg.getRecords();
   }

   public ChainHead getTkptList() {
      RecordGroup rg = (RecordGroup)this.getChild("tkpt");
      return rg.getRecords();
   }

   public ChainHead getDstsList() {
      RecordGroup rg = (RecordGroup)this.getChild("dsts");
      return rg.getRecords();
   }

   public ChainHead getAwdcList() {
      RecordGroup rg = (RecordGroup)this.getChild("awdc");
      return rg.getRecords();
   }

   /**
    * "desc" is rebuilt each time by buildTaskHtml, which reads the stored description through
    * getString2.
    */
   @Override
   public Object computeValue(String field) {
      return "desc".equals(field)?this.buildTaskHtml():super.computeValue(field);
   }

   /**
    * Writes the name, then one line per "jpos" record. Each line shows the map and NPC names as
    * links built from findw( and the record's mapid, npcx and npcy. The stored description is
    * appended only when there are no records. The outer while(true) body runs once and returns.
    */
   public String buildLocationHtml() {
      int done = 0;
      StringBuffer sb = new StringBuffer();
      sb.append(this.getName()).append("<br/>");
      ListNode prop = this.getJposList().getFirst();

      while(true) {
         while(prop != null) {
            DataRecord dr = (DataRecord)prop;
            int mid = dr.getInt2("mapid");
            String mname = dr.getString2("mname");
            dr.getInt2("npcid");
            String nname = dr.getString2("nname");
            int x = dr.getInt2("npcx");
            int y = dr.getInt2("npcy");
            String opts = (new StringBuffer()).append("findw(").append(mid).append(",").append(x).append(",").append(y).toString();
            String n_mname = StringUtil.wrapTag(mname, "a", new String[]{"href", opts, "ct", "cblue"});
            nname = StringUtil.wrapTag(nname, "a", new String[]{"href", opts, "ct", "cgreen"});
            sb.append((new StringBuffer()).append(n_mname).append(" c\u1ee7a ").append(nname).append(" \u0111ang \u0111\u1ee3i ng\u01b0\u01a1i, mau l\u00ean.<br/>").toString());
            prop = prop.getNext();
            done = 1;
         }

         if(done == 0) {
            sb.append("[Mi\u00eau t\u1ea3]:").append(this.getString2("desc")).append("<br/>");
         }

         return sb.toString();
      }
   }

   /**
    * Writes sections in this order: objectives, description, "fpos" NPC links, "awds" rewards,
    * "awdc" choices, and an optional travel link. Each "dsts" entry shows its name followed by
    * fnum/num; fnum 3 and num 10 print the name, then 3/10.
    */
   public String buildTaskHtml() {
      StringBuffer sb = new StringBuffer();
      sb.append(this.getName()).append("<br/>");
      sb.append("[M\u1ee5c ti\u00eau nhi\u1ec7m v\u1ee5]:");
      ChainHead dsts;
      ChainHead points;
      ListNode node;
      DataRecord rec;
      dsts = this.getDstsList();
      points = this.getTkptList();

      for(node = dsts.getFirst(); node != null; node = node.getNext()) {
         rec = (DataRecord)node;

         ListNode pointNode;
         // Leaves pointNode null when no "tkpt" name matches, which selects the plain-text branch
         // below.
         for(pointNode = points.getFirst(); pointNode != null; pointNode = pointNode.getNext()) {
            DataRecord point = (DataRecord)pointNode;
            if(rec.getName().equals(point.getName())) {
               break;
            }
         }

         String progress = (new StringBuffer()).append(rec.getName()).append(rec.getString2("fnum")).append("/").append(rec.getString2("num")).toString();
         // Only objectives with a same-named "tkpt" point become a green findw link to that
         // point's cmpid, cmpx and cmpy.
         if(pointNode != null) {
            DataRecord point = (DataRecord)pointNode;
            int[] target = new int[]{point.getInt2("cmpid"), point.getInt2("cmpx"), point.getInt2("cmpy")};
            String href = (new StringBuffer()).append("findw(").append(target[0]).append(",").append(target[1]).append(",").append(target[2]).toString();
            progress = StringUtil.wrapTag(progress, "a", new String[]{"href", href, "ct", "cgreen"});
            sb.append(progress);
         } else {
            sb.append((new StringBuffer()).append(rec.getName()).append(rec.getString2("fnum")).append("/").append(rec.getString2("num")).toString());
         }

         sb.append("  ");
      }

      sb.append("<br/>");

      sb.append("[Mi\u00eau t\u1ea3]:").append(this.getString2("desc")).append("<br/>");
      sb.append("<br/>");
      sb.append("[Tr\u1ea3 nhi\u1ec7m v\u1ee5]:");

      ListNode fposNode;
      for(fposNode = this.getFposList().getFirst(); fposNode != null; fposNode = fposNode.getNext()) {
         rec = (DataRecord)fposNode;
         int mapId = rec.getInt2("mapid");
         String mapName = rec.getString2("mname");
         rec.getInt2("npcid");
         String npcName = rec.getString2("nname");
         int npcX = rec.getInt2("npcx");
         int npcY = rec.getInt2("npcy");
         String href = (new StringBuffer()).append("findw(").append(mapId).append(",").append(npcX).append(",").append(npcY).toString();
         mapName = StringUtil.wrapTag(mapName, "a", new String[]{"href", href, "ct", "cblue"});
         npcName = StringUtil.wrapTag(npcName, "a", new String[]{"href", href, "ct", "cgreen"});
         sb.append(mapName).append(" c\u1ee7a ").append(npcName);
      }

      sb.append("<br/>");
      sb.append("[Ph\u1ea7n th\u01b0\u1edfng]:");
      // Reuses dsts to hold the "awds" reward group.
      dsts = ((RecordGroup)this.getChild("awds")).getRecords();
      // Tracks whether a separator is needed. The first reward is written bare, and each later one
      // is preceded by the ideographic comma.
      byte done = 0;

      for(node = dsts.getFirst(); node != null; node = node.getNext()) {
         rec = (DataRecord)node;
         if(done == 0) {
            done = 1;
         } else if(done == 1) {
            sb.append("\u3001 ");
         }

         sb.append(rec.getName()).append("x").append(rec.getInt2("num"));
      }

      sb.append("<br/>");
      done = 0;
      points = this.getAwdcList();
      // The heading appears only when there is at least one choice.
      if(points.size() > 0) {
         sb.append("[Ch\u1ecdn ph\u1ea7n th\u01b0\u1edfng]\uff1a ");
      }

      for(fposNode = points.getFirst(); fposNode != null; fposNode = fposNode.getNext()) {
         rec = (DataRecord)fposNode;
         if(done == 0) {
            done = 1;
         } else if(done == 1) {
            sb.append("\u3001 ");
         }

         sb.append(rec.getName()).append("x").append(rec.getInt2("num"));
      }

      // A non-zero "beac" byte adds a link that calls fbfly with this quest's id.
      byte beacon = this.getByte("beac");
      if(beacon != 0) {
         String flyHref = (new StringBuffer()).append("fbfly(").append(this.getId()).append(")").toString();
         String flyLink = StringUtil.wrapTag("C\u1edd d\u1eabn \u0111\u01b0\u1eddng d\u1ecbch chuy\u1ec3n", "a", new String[]{"href", flyHref, "ct", "rwdb"});
         sb.append(flyLink).append("<br/>");
      }

      return sb.toString();
   }

   /**
    * Returns a new QuestEntry with id, mapid, x, y and text set, or null. When state is "fin", the
    * first "fpos" record wins. Otherwise it takes the first unfinished "dsts" entry that has a
    * same-named "tkpt" point and returns its cmpid/cmpx/cmpy at once. Failing both, it uses the
    * first "jpos" record.
    */
   public QuestEntry findNextTarget() {
      DataRecord npcPos = null;
      QuestEntry qe = null;
      String state = this.getString2("state");
      ChainHead list;
      if("fin".equals(state) && (list = this.getFposList()) != null) {
         npcPos = (DataRecord)list.getFirst();
      }

      if(npcPos == null && (list = this.getDstsList()) != null) {
         for(ListNode node = list.getFirst(); node != null; node = node.getNext()) {
            DataRecord dst = (DataRecord)node;
            int fnum = dst.getInt2("fnum");
            int num = dst.getInt2("num");
            // An objective counts as unfinished only while fnum < num. With fnum 10 and num 10 it
            // is skipped.
            if(fnum < num) {
               String name = dst.getName();
               // An unnamed entry cannot be matched to a point, so it is skipped.
               if(name == null) {
                  continue;
               }

               ChainHead points = this.getTkptList();
               DataRecord point = null;
               if(points != null) {
                  for(ListNode pointNode = points.getFirst(); pointNode != null; pointNode = pointNode.getNext()) {
                     point = (DataRecord)pointNode;
                     if(name.equals(point.getName())) {
                        break;
                     }

                     point = null;
                  }
               }

               if(point != null) {
                  qe = new QuestEntry();
                  qe.setInt2("id", this.getId());
                  qe.setInt2("mapid", point.getInt2("cmpid"));
                  qe.setInt2("x", point.getInt2("cmpx"));
                  qe.setInt2("y", point.getInt2("cmpy"));
                  qe.setString("text", this.buildTitle());
                  return qe;
               }
            }
         }
      }

      if(npcPos == null) {
         ChainHead jpos = this.getJposList();
         if(jpos != null) {
            npcPos = (DataRecord)jpos.getFirst();
         }
      }

      if(npcPos != null) {
         qe = new QuestEntry();
         qe.setInt2("id", this.getId());
         qe.setInt2("mapid", npcPos.getInt2("mapid"));
         qe.setInt2("x", npcPos.getInt2("npcx"));
         qe.setInt2("y", npcPos.getInt2("npcy"));
         qe.setString("text", this.buildTitle());
      }

      return qe;
   }

   /**
    * The quest name, followed by the state's global label in brackets.
    */
   public String buildTitle() {
      StringBuffer sb = new StringBuffer();
      sb.append(this.getName()).append("[").append(TextConfig.getGlobalLabel(this.getString2("state"))).append("]");
      return sb.toString();
   }

   /**
    * Never consumes an incoming packet.
    */
   @Override
   public boolean onIncoming(Packet pk) {
      return false;
   }

   /**
    * Consumes only route 2056. A null script while one is held detaches the held script's handler
    * and clears it. Otherwise a new ScriptRunner is created with chatPanel as its handler.
    * refreshDialog then starts the new script; after a clear it finds no script and sends a fresh
    * request.
    */
   @Override
   public boolean onOutgoing(Packet pk) {
      boolean done = false;
      String script;
      switch(pk.getRoute()) {
      case 2056:
         done = true;
         script = pk.readString();
         if(this.script != null && script == null) {
            this.script.setHandler((ScriptCallHandler)null);
            this.script = null;
         } else {
            this.script = new ScriptRunner(this.getName(), script, this);
            this.script.setHandler(ActivityScreen.chatPanel);
         }

         this.refreshDialog();
      }

      return done;
   }

   /**
    * Sets fnum on the first "dsts" record whose type equals type and whose "id" equals id. A null
    * type, or no matching record, changes nothing.
    */
   public void setFnumById(String type, int id, int fnum) {
      if(type != null) {
         DataRecord dr = null;
         for(ListNode d = this.getDstsList().getFirst(); d != null; d = d.getNext()) {
            dr = (DataRecord)d;
            if(type.equals(dr.getType()) && id == dr.getInt2("id")) {
               break;
            }

            dr = null;
         }

         if(dr != null) {
            dr.setInt2("fnum", fnum);
         }

      }
   }

   public String getType3() {
      return this.getString2("zzty");
   }
}

/*
 * Builds display data for one game item record: icon and lock image names, and marked-up detail
 * text for equipment, props, recipes and magic-treasure skills. computeValue answers the "icolo",
 * "icon" and "lock1" keys itself and passes every other key to DataRecord, and notifyChange also
 * flags "lock1" so that derived value is refreshed. getDetail and getShortDetail pick a text
 * builder by item kind: equipment goes through equipStats and then the spirit, soul, slot and suit
 * sections, while the "prop", "fmla" and "fb" kinds go to propInfo, learnableInfo and skillDetail.
 * Text is assembled from infoRow lines and StringUtil.wrapTag spans that carry a "ct" colour.
 * Several sections read shared state from Player.localPlayer, Player.getFabaoItem and
 * GameController.instance.
 */
package unnamed;

import com.ea.product.MainMIDlet;

public final class GameItem extends DataRecord
{
    //~ METHOD ////////////////////////////////////////////////////////////////

    @Override
    public final DataRecord copyTo(DataRecord v)
    {
        // A null target is replaced by a fresh GameItem so the copy keeps this subclass; a
        // non-null target receives the fields whatever its own class is.
        return super.copyTo((v == null) ? (new GameItem()) : v);
    }

    /**
     * Matching is exact and case-sensitive against the four colour keys as spelled here, so "blue"
     * gives "ioth_b.cpng", while any other value, null included, falls through every equals test
     * and returns null.
     */
    public static String loadModule(String i)
    {
        return ("green".equals(i) ? "ioth_g.cpng"
                                  : ("blue".equals(i) ? "ioth_b.cpng"
                                                      : ("purpl".equals(i)
                ? "ioth_p.cpng" : ("orage".equals(i) ? "ioth_o.cpng" : null))));
    }

    @Override
    public final Object computeValue(String key)
    {
        Object value = null;

        // An empty record leaves value null, so no colour image is resolved for a blank slot.
        if("icolo".equals(key))
        {
            if(!isEmpty())
            {
                value = loadModule(getString2("color"));
            }
        }
        else if("icon".equals(key))
        {
            AbstractResource icon;

            // For skills this branch only changes the display state of the shared icon object; the
            // icon itself is fetched again below, so every branch returns the same object as
            // super.getIcon().
            if(isKind("skil"))
            {
                if("fb".equals(getString2("type")))
                {
                    // A magic-treasure skill is greyed by comparing the equipped treasure's level
                    // with the skill's grade; with no treasure, or an empty one, the icon is left
                    // in whatever state it already had.
                    DataRecord fb = Player.getFabaoItem();

                    if((fb != null) && !fb.isEmpty())
                    {
                        icon = (AbstractResource)super.getIcon();
                        ((BaseImage)icon).useSecondary(false);

                        // Example: treasure level 3 against grade 5 turns the icon grey, while
                        // level 5 against grade 5 calls reset and shows it normally.
                        if(fb.getInt2("level") < getShort("grade"))
                        {
                            ((BaseImage)icon).toGrayscale();
                        }
                        else
                        {
                            ((BaseImage)icon).reset();
                        }
                    }
                }
                else if ((getByte("caus") == 0)){
                    // Other skills are greyed when the "caus" byte is 0 and reset otherwise; the
                    // casts require that getIcon returns a BaseImage for skill records.
                    icon = (AbstractResource)super.getIcon();
                        ((BaseImage)icon).useSecondary(false);
                    ((BaseImage)icon).toGrayscale();
                }
                else
                {
                    icon = (AbstractResource)super.getIcon();
                    ((BaseImage)icon).reset();
                }
            }

            // The returned icon is always the superclass icon, for skills and non-skills alike,
            // after any of the state changes above.
            value = (AbstractResource)super.getIcon();
        }
        else if("lock1".equals(key) )
        {
            if(!isEmpty())
            {
                // The lock image is chosen only when the screen is reported as large or small;
                // otherwise value stays null. Lock 2 maps to "ui_lock01.cpng", lock 1 to
                // "ui_lock02.cpng", and any other byte gives null.
                byte l = getByte("lock");

                if(!MainMIDlet.isLargeScreen() && !MainMIDlet.isSmallScreen())
                {
                    MainMIDlet.isSmallScreen();
                }
                else if(l == 2)
                {
                    value = "ui_lock01.cpng";
                }
                else if(l == 1)
                {
                    value = "ui_lock02.cpng";
                }
            }
        }
        else
        {
            // Every key not handled here is resolved by DataRecord.
            value = super.computeValue(key);
        }

        return value;
    }

    public final boolean isEquipped()
    {
        // The kind test decides between the full equipment layout and the per-kind builders in
        // both getDetail and getShortDetail.
        return isKind("equp") || isKind("pequp");
    }

    public final String getDetail()
    {
        String r;

        if(isEquipped())
        {
            StringBuffer b = new StringBuffer();
            
            


            /****************************
             *
             *      装备属性
             *
             ****************************/
            b.append(equipStats());

            // The cast requires the "lsx" child to be a RecordGroup. The heading row is written
            // only when it holds records, and the "lsxn" byte is shown as a "+n" suffix, so a
            // value of 3 gives "+3" and 0 gives an empty value.
            ChainHead spirits = ((RecordGroup)this.getChild("lsx")).getRecords();

            
            if(spirits.size() > 0)
            {
                byte forge = this.getByte("lsxn");
                b.append(
                        StringUtil.wrapTag(
                                infoRow("Linh", ((forge == 0) ? "" : ("+" + forge))),
                                "sp",
                                new String[] { "ct", "green" }));

                for (ListNode node = spirits.getFirst(); node != null;
                     node = node.getNext())
                {
                    DataRecord dr = (DataRecord)node;
                    String tag = dr.getString2("tag");
                    int value = dr.getInt2("value");

                    // Entries whose value is 0 are skipped. A nonzero "value1" is appended after a
                    // plus, so value 10 with value1 2 reads "Tăng" plus the tag description plus
                    // "10+2".
                    if(value != 0)
                    {
                        StringBuffer stat = new StringBuffer();
                        stat.append("Tăng").append(TextConfig.getGlobalDesc(tag)).append(value);

                        int value1 = dr.getInt2("value1");

                        if(value1 != 0)
                        {
                            stat.append("+").append(value1);
                        }

                        b.append("  " + stat.toString()).append("<br/>") ;
                    }
                }
            }

            /****************************
             *
             *      装备魂晶属性
             *
             ****************************/
            
            if (this.getByte("hsxm")>0) {
                // The soul row appears only when the "hsxm" maximum is positive and shows current
                // over maximum, for example "2/4"; the individual soul lines are added only when
                // the current count is above zero.
                byte byte0=this.getByte("hsxc");
                b.append(StringUtil.wrapTag(
                        infoRow("Hồn",(byte0+"/"+this.getByte("hsxm"))),
                        "sp", new String[]{"ct","blue"}));

                if (byte0>0) {
                    b.append(this.getSpiritLines());
                }
            }



           /****************************
            *
            *      装备的魂晶属性
            *
            ****************************/
            ChainHead hN=((RecordGroup)this.getChild("xhsx")).getRecords();
            // This section runs only when the "xhsx" group is non-empty, and its layout depends on
            // whether the item belongs to the local player.
            if(hN.size()>0){
                // When no item with this id is found for the local player, the header has no count
                // and each percentage is the raw "int1" value with no plus sign.
                if (Player.localPlayer.findItemByUid(this.getId())==null) {
                    b.append(StringUtil.wrapTag(
                        infoRow("Tục hồn",""),
                        "sp", new String[]{"ct","orage"}));
                for (ListNode node = hN.getFirst(); node != null; node = node.getNext())
                {
                    DataRecord dr = (DataRecord)node;
                    String tag = dr.getString2("string0");
                    int value = dr.getInt2("int1");
                    StringBuffer buffer=new StringBuffer("  ");
                    buffer.append(TextConfig.getGlobalDesc(tag)).append(value).append("%<br/>");
                    b.append(buffer.toString());
                }

                }
                else{
                    
                
                // Counts the local player's non-empty slot items that carry at least one "xhsx"
                // record; this item counts too when it is worn.
                int count=0;
                int i;
                for (i=0;i<Player.localPlayer.slotKeys.length;i++) {
                    DataRecord item = Player.localPlayer.getOrCreateItem(Player.localPlayer.slotKeys[i]);
                    if (item.isEmpty()) {
                        continue;
                    }
                    ChainHead nN=((RecordGroup)item.getChild("xhsx")).getRecords();
                    if (nN.size()>0) {
                        count++;
                    }
                }
                


                // The bonus is count minus 1 once two or more items qualify. Example: with 4
                // qualifying items n is 3, so an "int1" of 5 is shown as "+8%", and the header
                // reads "4/9".
                int n=0;
                if (count>1) {
                    n=count-1;
                }
                b.append(StringUtil.wrapTag(
                        infoRow("Tục hồn ", count + "/9"),
                        "sp", new String[]{"ct","orage"}));
                for (ListNode node = hN.getFirst(); node != null; node = node.getNext())
                {
                    DataRecord dr = (DataRecord)node;
                    String tag = dr.getString2("string0");
                    int value = dr.getInt2("int1")+n;
                    StringBuffer buffer=new StringBuffer("  ");
                    buffer.append(TextConfig.getGlobalDesc(tag)).append("+").append(value).append("%<br/>");
                    b.append(buffer.toString());
                }
                }
                
            }




            /****************************
             *
             *      装备的魂晶属性
             *
             ****************************/

            String[] slotInfo=Player.localPlayer.getSlotNames(getId());
            // Written only when getSlotNames returns an array; the first element is looked up as a
            // description and the second is appended after a plus, so the array must hold at least
            // two entries.
            if (slotInfo!=null) {
                b.append(infoRow("Phụ hồn",""));
                b.append(StringUtil.wrapTag(
                        TextConfig.getGlobalDesc(slotInfo[0])+"+"+slotInfo[1],
                        "sp", new String[]{"ct","green"}));

            }


            
            // The suit section always comes last and adds nothing when the item has no suit or the
            // suit is not in the table.
            b.append(suitInfo());

            r = b.toString();
        }
        else
        {
            // Non-equipment kinds are tested in this order, and an unrecognised kind yields an
            // empty string.
            if(isKind("prop"))
            {
                r = propInfo();
            }
            else if(isKind("fmla"))
            {
                r = learnableInfo();
            }
            else if(isKind("fb"))
            {
                r = this.skillDetail();
            }
            else
            {
                r = "";
            }
        }

        return r;
    }


    /**
     * Equipment gets only its base stats here. A prop gets name, type, grade, price and effects,
     * without the stack, trade and description rows that propInfo adds; the other kinds match
     * getDetail.
     */
    public final String getShortDetail()
    {
        String r;

        
        if(isEquipped())
        {
            StringBuffer b = new StringBuffer();
            b.append(equipStats());
            
            
            r = b.toString();
        }
        else
        {
            if(isKind("prop"))
            {
                StringBuffer b = new StringBuffer();

        b.append(this.getName()).append("<br/>");

        b.append(infoRow("Loại",TextConfig.getPopText(this.getType())));
        b.append(infoRow("Cấp độ ",this.getGrade()));
        b.append(infoRow("Giá bán ra",new Integer(this.getInt2("price"))));

        ChainHead chain = this.getEffects();
        StringBuffer effect = new StringBuffer();
        ListNode node = chain.getFirst();
        int count = 0;

        while(node != null)
        {
            effect.append(((PlainRecord)node).getString2("desc")).append(
                    "<br/>");

            node = node.getNext();
            count++;
        }

        // A single effect goes on the same row as its label, several effects go on separate lines
        // under an empty label row, and no effects means no row at all.
        if(count > 0)
        {
            if(count > 1)
            {
                b.append(infoRow("Hiệu quả ",""));
                b.append(effect.toString());
            }
            else
            {
                b.append(infoRow("Hiệu quả ",effect.toString()));
            }
        }

        r = b.toString();
            }
            else if(isKind("fmla"))
            {
                r = learnableInfo();
            }
            else if(isKind("fb"))
            {
                r = this.skillDetail();
            }
            else
            {
                r = "";
            }
        }

        return r;
    }

    /**
     * Example: infoRow("Loại", "X") gives "[Loại]:X<br/>". Because StringBuffer.append(Object) is
     * used, a null info is written as "null".
     */
    public static String infoRow(String d, Object info)
    {
        StringBuffer b = new StringBuffer();
        b.append("[").append(d).append("]:").append(info).append("<br/>");

        return b.toString();
    }
    
    private String equipStats(){
            StringBuffer b = new StringBuffer();
            // The name is wrapped in the colour held in the "color" field, and the locked suffix
            // is added when either the "god" byte or the "bind" byte is nonzero.
            b.append(StringUtil.wrapTag(getName()+ ((this.getByte("god")==0&&this.getByte("bind")==0)?"":"(Đã khoá)"),"sp",new String[]{"ct",this.getString2("color")})).append("<br/>");
            String sex=this.getString2("sex");
            // The sex suffix is added in parentheses through getGlobalAlias only when the "sex"
            // field is non-empty.
            if ("".equals(this.getString2("sex"))) {
                sex="";
            }
            else{
                sex="("+TextConfig.getGlobalAlias(this.getString2("sex"))+")";
            }

            b.append(infoRow("Loại",TextConfig.getEquipName(this.getType())+sex));
            String job=this.getString2("job");
            if ("".equals(this.getString2("job"))) {
                job="";
            }
            else{
                // The job row is skipped whenever the resolved name is the empty string, including
                // when "job" itself is empty.
                job=TextConfig.loadModule(this.getString2("job"));

            }
            if (!"".equals(job)) {
                b.append(infoRow("Môn phái",job));
            }

            b.append(infoRow("Cấp độ ",this.getGrade()));
                        // Durability is shown as current over maximum, for example "35/50".
                        b.append(infoRow("Độ bền ", this.getInt2("wearcur") + "/" +
                                         this.getInt2("wearmax")));

            b.append(infoRow("Giá bán ra ", new Integer(this.getInt2("price"))));
            return b.toString();
    }

    private String skillDetail()
    {
        StringBuffer b = new StringBuffer();
        // The lock suffix here depends only on "lock" being 2; the next line picks its text from
        // the "bind" byte.
        b.append(this.getName()).append(((this.getByte("lock")!=2)?"":"(Khoá)")).append("<br/>");
        b.append((this.getByte("bind")==0)?"Trang bị bị ":"Đã khoá ").append("<br/>");
        b.append(infoRow("Loại ",TextConfig.getEquipName(this.getType())));
        b.append(infoRow("Cấp độ ",this.getGrade()));
        
        b.append(infoRow("Cấp pháp bảo ",this.getString2("level")));
        
        
        // Unlike the "lsx" section in getDetail, this heading is written even when the "ls" group
        // is empty. Zero-value entries are skipped, and each kept line is wrapped in yellow.
        ChainHead chain2 = ((RecordGroup)this.getChild("ls")).getRecords();
        
        b.append(StringUtil.wrapTag(infoRow("Linh tuỷ ",""), "sp", new String[]{"ct","yellow"}));
          
        for (ListNode ln=chain2.getFirst();ln!=null;ln=ln.getNext()) {
            DataRecord destiny2 = (DataRecord)ln;
              int value = destiny2.getInt2("value"); 
              if (value==0) {
                  continue;
              }
              String tag=destiny2.getString2("tag");
              StringBuffer temp=new StringBuffer();
              temp.append("Tăng").append(TextConfig.getGlobalDesc(tag)).append(value);
              
              value = destiny2.getInt2("value1");
              if (value!=0) {
                  temp.append("+").append(value);
              }
              tag=StringUtil.wrapTag(temp.toString(), "sp", new String[]{"ct","yellow"});

              b.append("  "+tag).append("<br/>");

        }
        ChainHead chain = ((RecordGroup)this.getChild("juex")).getRecords();

        b.append(StringUtil.wrapTag(infoRow("Tuyệt học",""), "sp", new String[]{"ct","purpl"}));
        // The counter i tracks the entry's position, so only the fourth entry (i equal to 3) is
        // masked as "???", and only while the item's "level" is below 10.
        int i=0;
        for (ListNode ln = chain.getFirst(); ln != null; ln = ln.getNext())
          {
              DataRecord destiny = (DataRecord)ln;
              String dt = destiny.getString2("name");

              String color="purpl";
              if (i==3&&this.getInt2("level")<10) {
                  dt="???";
                  color="purpl";
              }
              i++;
              
              b.append(StringUtil.wrapTag(new StringBuffer("  ").append(dt).append("  ").toString(), "sp", new String[]{"ct",color}));
              // A masked entry, or any name containing "?", skips its requirement line and gets
              // only a line break.
              if (dt.indexOf("?")==-1) {
                  ChainHead chain1 = ((RecordGroup)destiny.getChild("jej")).getRecords();
                  int j=0;
                  // Each "jej" child is printed as its 1-based position, followed by a slash
                  // except after the last one. It is green when the item level reaches "int1" and
                  // red otherwise; for example, level 6 against 3, 5 and 8 gives green "1/", green
                  // "2/" and red "3".
                  for (ListNode ln1 = chain1.getFirst(); ln1 != null;
                         ln1 = ln1.getNext())
                  {
                       destiny = (DataRecord)ln1;
                       dt = destiny.getString2("string0");
                       int number=destiny.getInt2("int1");
                      j++;
                       String end="/";
                       if (ln1==chain1.getLast()) {
                           end="";
                       }
                      color="green";
                       if (this.getInt2("level")<number) {
                           color="red";
                       }
                       
                      dt=StringUtil.wrapTag(new StringBuffer().append(j).append(end).toString(), "sp", new String[]{"ct",color});

                      b.append(dt);
                  }
                  b.append("<br/>");
              }
              else{
                  b.append("<br/>");
              }
          }
        b.append(this.getString2("desc"));
        return b.toString();
    }
    
    private String suitInfo(){
        // A "suid" of 0, or a missing suit table, returns an empty string; otherwise the suit
        // record is looked up with the id boxed as an Integer.
        int id=this.getInt2("suid");
        String suitInfo="";
        System.out.println("套装ID======"+id);
        if(id!=0&&Player.localPlayer.getFabaoById()!=null){
            DataRecord bb=(DataRecord)Player.localPlayer.getFabaoById().get(new Integer(id));
            if(bb==null){
                return "";
            }
            StringBuffer b = new StringBuffer();
            byte len=bb.getByte("size");
            System.out.println("Group======="+bb.getChild("eidn"));
            System.out.println("list====="+((RecordGroup)bb.getChild("eidn")).getRecords());
            ListNode _equipID=((RecordGroup)bb.getChild("eidn")).getRecords().getFirst();
            int equipLength=0;
            // Counts the suit's member ids for which hasSourceId returns 1, so the header reads
            // the suit name with owned over "size", for example "(2/5)".
            while (_equipID != null)
            {
                DataRecord d = (DataRecord)_equipID;
                int i=d.getInt2("int0");
                int fla=Player.localPlayer.hasSourceId( i);
                equipLength=fla==1?equipLength+1:equipLength;
                _equipID = _equipID.getNext();
            }
            b.append(StringUtil.wrapTag(infoRow("Bộ đồ ",bb.getName()+"("+equipLength+"/"+len+")"),
                    "sp", new String[]{"ct", "purpl"}));
            // Each "sues" entry becomes one row: the piece count from "byte0" joined to "Món" as
            // the label, with the bonus text from "string1".
            ListNode suit = ((RecordGroup)bb.getChild("sues")).getRecords().getFirst();
            while (suit != null)
            {
                  DataRecord dr = (DataRecord)suit;
                  byte suitCount=dr.getByte("byte0");
                  String suitDetail=dr.getString2("string1");
                  b.append("  ").append(infoRow(suitCount+"Món",suitDetail));
                  suit = suit.getNext();
        }
              b.append(bb.getString2("desc"));
              suitInfo=b.toString();

        
    }
    return suitInfo;
    }


    private String learnableInfo()
    {
        StringBuffer b = new StringBuffer();
        b.append(StringUtil.wrapTag(this.getName(), "sp", new String[]{"ct","green"}));
        // The learned or not-learned tag depends only on whether the messages table of
        // GameController.instance holds this item's id as a key.
        b.append(GameController.instance.getMessages().containsKey(new Integer(this.getId())) ?
                "[Đã học]" : "[Chưa học]").append("<br/>");
        b.append(infoRow("Loại","Phối phương"));
        b.append(infoRow("Kĩ năng cần",TextConfig.getGlobalTextOrEmpty(this.getString2("tag"))+this.getInt2("nsklv")+"cấp"));
        b.append(infoRow("Tiêu hao hoạt lực",this.getString2("vity")));
        // The sale price row is always the constant 1 and is not read from the record.
        b.append(infoRow("Giá bán ra",new Integer(1)));
        // Trade byte 1 means tradable, 2 means locked and untradable, and any other value, 0
        // included, means untradable.
        byte trade=this.getByte("cntra");
        String mm="Không thể giao dịch";
        if (trade==1) {
            mm="Có thể giao dịch";
        }
        else if (trade==2) {
            mm="Đã khoá (Không thể giao dịch)";
        }
        b.append(infoRow("Giao dịch",mm)).append("<br/>");
        b.append(this.getString2("desc"));
        return b.toString();
    }

    /**
     * 道具说明
     *
     * @return String
     */
    private String propInfo()
    {
        StringBuffer b = new StringBuffer();

        b.append(this.getName()).append("<br/>");

        b.append(infoRow("Loại",TextConfig.getPopText(this.getType())));
        b.append(infoRow("Cấp độ ",this.getGrade()));
        b.append(infoRow("Giá bán ra",new Integer(this.getInt2("price"))));

        b.append(infoRow("Cộng tầng",new Integer(this.getInt2("numax"))));

        ChainHead chain = this.getEffects();
        StringBuffer effect = new StringBuffer();
        ListNode node = chain.getFirst();
        int count = 0;

        while(node != null)
        {
            effect.append(((PlainRecord)node).getString2("desc")).append(
                    "<br/>");

            node = node.getNext();
            count++;
        }

        if(count > 0)
        {
            if(count > 1)
            {
                b.append(infoRow("Hiệu quả ",""));
                b.append(effect.toString());
            }
            else
            {
                b.append(infoRow("Hiệu quả ",effect.toString()));
            }
        }

        // Uses the same trade mapping as learnableInfo: 1 is tradable, 2 is locked, and anything
        // else is untradable.
        byte cntra = this.getByte("cntra");
        String trade = "Không thể giao dịch";

        if(cntra == 1)
        {
            trade = "Có thể giao dịch";
        }
        else if(cntra == 2)
        {
            trade = "Đã khoá (Không thể giao dịch)";
        }

        b.append(infoRow("Giao dịch",trade));

        b.append(this.getString2("desc"));

        return b.toString();
    }


    /**
     * 获取技能使用需要的数据
     *
     * @return String
     */
    public final String getSkillDesc()
    {
        StringBuffer b = new StringBuffer();

        // An empty record gives an empty string before any field is read.
        if(this.isEmpty())
        {
            return "";
        }

        b.append(this.getName()).append("<br/>");

        String type = this.getString2("zylx");
        String typeName = "Chủ động ";
        // Only the "bdjn" type is passive, and every other value, including an empty one, counts
        // as active.
        if("bdjn".equals(type))
        {
            typeName = "Bị động ";
        }

        b.append(infoRow("Loại",typeName));

        if(!"Bị động ".equals(typeName))
        {
            // The cost falls back from "mpuse" to "lquse" to "hluse", and the first nonzero one
            // wins. Example: mpuse 0 and lquse 12 give "12" followed by the inner-energy label; if
            // all three are 0 the row shows "0" with the vitality label.
            int cost = this.getInt2("mpuse");
            String costName = "điểm pháp lực ";

            if(cost == 0)
            {
                cost = this.getInt2("lquse");
                costName = "điểm nội khí ";
            }

            if(cost == 0)
            {
                cost = this.getInt2("hluse");
                costName = "điểm hoạt lực ";
            }

            b.append(infoRow("tiêu hao ",(cost + costName)));
        }

        b.append(infoRow("Hiệu quả ",this.getString2("desc")));
        b.append("<br/>");


        // The red treasure-level warning appears only for "fb" skills, only when a non-empty
        // treasure is equipped, and only when the skill's "grade" is above the treasure's "level".
        if("fb".equals(this.getString2("type")))
        {
            DataRecord fabao = Player.getFabaoItem();

            if((fabao != null) && !fabao.isEmpty())
            {
                int level = fabao.getInt2("level");
                int need = this.getShort("grade");

                if(need > level)
                {
                    b.append(StringUtil.wrapTag(("Cần cấp độ pháp bảo:" + need),"sp",new
                            String[] { "ct", "red" })).append("<br/>");
                }
            }
        }

        return b.toString();
    }

    public final boolean isSingleUse()
    {
        // Only a "cnuse" byte of exactly 1 counts as single use.
        return this.getByte("cnuse") == 1;
    }

    public final ChainHead getEffects()
    {
        // Effects come from the "efcts" child, which must be a RecordGroup; propInfo and
        // getShortDetail read each node as a PlainRecord with a "desc" field.
        ChainHead effects = ((RecordGroup)this.getChild("efcts")).getRecords();

        return effects;
    }

    public final ChainHead getSpirits()
    {
        // Soul entries come from the "hsx" child; getSpiritLines formats them for the equipment
        // detail.
        ChainHead effects = ((RecordGroup)this.getChild("hsx")).getRecords();

        return effects;
    }

        public final String getSpiritLines()
        {
            ChainHead spirits = this.getSpirits();
            StringBuffer sb = new StringBuffer();

            for(ListNode node = spirits.getFirst(); node != null; node = node
                         .getNext())
            {
                DataRecord d = (DataRecord)node;

                String tag = d.getString2("tag");
                String value = d.getString2("value");

                // The value is kept as a string for display but parsed to test for zero, so a
                // non-numeric value makes Integer.parseInt throw NumberFormatException. A "canm"
                // byte of 0 appends the cannot-move note.
                if(Integer.parseInt(value) != 0)
                {
                   String nm=(d.getByte("canm")==0)?"(Không thể di chuyển)":"";
                    sb.append("  ").append(TextConfig.getGlobalDesc(tag)).append("+").append(
                            value).append(nm).append("<br/>");
                }
            }

            return sb.toString();
        }

    @Override
    public final void notifyChange()
    {
        // The superclass notification runs first, then "lock1" is flagged, so anything showing the
        // lock image recomputes it along with the other changed fields.
        super.notifyChange();
        this.notifyChanged("lock1");
    }

}

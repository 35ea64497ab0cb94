/*
 * Keeps a merge-cooking game's state in a Kitchen object, saves it as JSON through an AtomicFile,
 * and draws and drives the whole game on one custom view. The view lays everything out in a fixed
 * 420×850 logical space, scales it to fit the screen, and maps touches back into that space.
 * Buttons are registered as hit boxes while each frame is drawn, so input only reaches what the
 * last frame showed. Every change goes through changed(), which syncs generators, saves and
 * redraws. A save file that exists but fails validation sets a recovery flag that blocks saving
 * until a valid backup is imported.
 */
package local.mergekitchen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the Kitchen state, its file, the tone player and the cloud helper, and passes them to the
 * inner GameView.
 */
public final class MainActivity extends Activity {
    /**
     * recovery is true when a save file exists but could not be read. While it is set, save() does
     * nothing, so the unreadable file is kept on disk.
     */
    GameView view; Kitchen k; AtomicFile file; ToneGenerator tones; CloudSupport cloud; boolean recovery = false;

    /**
     * Copies values in index order; decode reads them back by the same position.
     */
    static JSONArray ints(int[] a){ JSONArray r=new JSONArray(); for(int x:a) r.put(x); return r; }
    /**
     * Same positional copy for flag arrays.
     */
    static JSONArray bools(boolean[] a){ JSONArray r=new JSONArray(); for(boolean x:a) r.put(x); return r; }
    /**
     * Writes schema 3. Each key here must match a read in decode, or a saved game cannot be
     * reloaded. cook and trip are kept as long millisecond times, which other code compares with
     * System.currentTimeMillis().
     */
    JSONObject encode() throws Exception { return new JSONObject().put("schema", 3)
            .put("board", ints(k.board)).put("locks", ints(k.locks)).put("store", ints(k.store))
            .put("orders", ints(k.orderId)).put("levels", ints(k.orderLevel))
            .put("seen", bools(k.seen)).put("claims", bools(k.albumClaim)).put("milestones", bools(k.milestone))
            .put("xp", k.xp).put("coins", k.coins).put("up", k.up).put("cut", k.cut).put("serial", k.serial).put("completed", k.completed)
            .put("guide", k.guide).put("recipe", k.recipe).put("sound", k.sound).put("cook", k.cook).put("trip", k.trip).put("trips", k.tripCount)
            .put("super", k.superMode).put("cuisineOrdersFrom", k.cuisineOrdersFrom).put("cookOutput", k.cookOutput)
            .put("generatorUses", ints(k.generatorUses)); }
    /**
     * getInt throws when the key is missing, and any value outside 0..max throws IOException. For
     * example, guide 4 against a max of 3 rejects the whole file.
     */
    int num(JSONObject j,String name,int max) throws Exception { int x=j.getInt(name); if(x<0||x>max) throw new IOException("Invalid "+name); return x; }
    /**
     * Any exception here rejects the whole save. The fresh Kitchen n is returned only after every
     * check passes, so a bad file never half-replaces the state.
     */
    Kitchen decode(byte[] bytes) throws Exception { JSONObject j=new JSONObject(new String(bytes,"UTF-8")); int version=j.getInt("schema"); if(version!=2&&version!=3) throw new IOException("Unsupported save version");
        // Arrays and key names pair up by position. Values go straight into Kitchen's own arrays,
        // so each saved length must equal the array's length.
        Kitchen n=new Kitchen(); int[][] arrays={n.board,n.locks,n.store,n.orderId,n.orderLevel}; String[] names={"board","locks","store","orders","levels"};
        for(int i=0;i<arrays.length;i++){ JSONArray a=j.getJSONArray(names[i]); if(a.length()!=arrays[i].length) throw new IOException(); for(int idx=0;idx<a.length();idx++) arrays[i][idx]=a.getInt(idx); }
        // Milestones, at index 2, must always match the expected length exactly. The extra
        // allowance covers only the first two lists in a version 2 file.
        boolean[][] flags={n.seen,n.albumClaim,n.milestone}; String[] flagNames={"seen","claims","milestones"};
        // Version 2 saves may carry 128 entries for the seen and claim lists
        for(int i=0;i<flags.length;i++){ JSONArray a=j.getJSONArray(flagNames[i]); int expected=flags[i].length; if(a.length()!=expected&&(version!=2||i>=2||a.length()!=128)) throw new IOException(); for(int idx=0;idx<a.length();idx++) flags[i][idx]=a.getBoolean(idx); }
        // xp is read before any call to n.level(), so the gate and order checks below use the
        // restored level. guide is limited to 0..3, recipe to 0..6 and superMode to 0 or 1.
        n.xp=num(j,"xp",100000000); n.coins=num(j,"coins",100000000); n.up=num(j,"up",1000000); n.cut=num(j,"cut",1000000); n.serial=num(j,"serial",1000000); n.completed=num(j,"completed",1000000); n.guide=num(j,"guide",3); n.recipe=num(j,"recipe",6); n.tripCount=num(j,"trips",1000000); n.superMode=num(j,"super",1);
        // A version 2 file has no such fields, so they are derived. cuisineOrdersFrom becomes
        // max(30, serial): serial 12 gives 30 and serial 45 gives 45. cookOutput is the recipe's
        // tier-3 id only when a cook timer was running, otherwise 0.
        if(version==3){ n.cuisineOrdersFrom=num(j,"cuisineOrdersFrom",1000000); n.cookOutput=num(j,"cookOutput",191); JSONArray uses=j.getJSONArray("generatorUses"); if(uses.length()!=5) throw new IOException(); for(int i=0;i<5;i++){n.generatorUses[i]=uses.getInt(i); if(n.generatorUses[i]<0) throw new IOException();} }
        else { n.cuisineOrdersFrom=Math.max(30,n.serial); n.cookOutput=j.getLong("cook")>0?Kitchen.id(n.recipe,3):0; }
        // A timer is 0 when idle or a positive time up to a fixed upper bound. A running cook must
        // name a food as its output.
        n.sound=j.getBoolean("sound"); n.cook=j.getLong("cook"); n.trip=j.getLong("trip"); if(n.cook<0||n.trip<0||n.cook>4102444800000L||n.trip>4102444800000L) throw new IOException(); if(n.cook>0&&!Kitchen.food(n.cookOutput)) throw new IOException();
        // Every board cell must be empty, food or a generator. Lock 1 needs an empty cell and lock
        // 2 needs food. Each generator may appear once, must be unlocked, and must be allowed at
        // the restored level by its GATE entry.
        Set<Integer> generatorIds=new HashSet<>(); for(int i=0;i<Kitchen.N;i++){int id=n.board[i]; if(id!=0&&!Kitchen.food(id)&&!Kitchen.gen(id)) throw new IOException(); if(n.locks[i]<0||n.locks[i]>2||(n.locks[i]==1&&id!=0)||(n.locks[i]==2&&!Kitchen.food(id))) throw new IOException(); if(Kitchen.gen(id)){if(!generatorIds.add(id)||n.locks[i]!=0||n.level()<Kitchen.GATE[id-Kitchen.GEN]) throw new IOException();}}
        // The first generator (Kitchen.GEN) must be on the board, and the store may hold only
        // food. The three order serials must be distinct and below serial, with levels in
        // 1..level().
        if(!generatorIds.contains(Kitchen.GEN)) throw new IOException(); for(int id:n.store) if(id!=0&&!Kitchen.food(id)) throw new IOException(); Set<Integer> serials=new HashSet<>(); for(int i=0;i<3;i++) if(n.orderId[i]<0||n.orderId[i]>=n.serial||!serials.add(n.orderId[i])||n.orderLevel[i]<1||n.orderLevel[i]>n.level()) throw new IOException(); return n; }
    /**
     * AtomicFile keeps the old file until finishWrite, and failWrite discards a partial write. The
     * cloud helper is told only after the local write succeeds; encode runs a second time to
     * produce its bytes.
     */
    void save(){ if(recovery)return; FileOutputStream out=null; try{ out=file.startWrite(); out.write(encode().toString().getBytes("UTF-8")); file.finishWrite(out); if(cloud!=null)cloud.changed(encode().toString().getBytes("UTF-8")); }catch(Exception e){ if(out!=null)file.failWrite(out); view.note("存档写入失败，请检查剩余空间"); } }

    /**
     * Runs fullscreen with a custom navigation bar colour.
     */
    @Override public void onCreate(Bundle state){ super.onCreate(state); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); getWindow().setNavigationBarColor(-10274777);
        // A missing file means a first run, so recovery stays false. A present but undecodable
        // file sets recovery. If the tone generator can't be created, tones stays null and beep
        // checks for that.
        file=new AtomicFile(new File(getFilesDir(),"kitchen-v2.json")); try{ k=decode(file.readFully()); }catch(Exception e){ k=new Kitchen(); recovery=file.getBaseFile().exists(); } try{tones=new ToneGenerator(AudioManager.STREAM_MUSIC,25);}catch(Exception e){}
        // When the file on disk is schema 2, its raw bytes are copied once before save() below
        // rewrites it as schema 3. An existing copy is never overwritten. If this step fails,
        // recovery blocks that rewrite.
        if(!recovery&&file.getBaseFile().exists()){ try{ JSONObject old=new JSONObject(new String(file.readFully(),"UTF-8")); if(old.getInt("schema")==2){ File backup=new File(getFilesDir(),"before-v3-upgrade.json"); if(!backup.exists()) try(FileOutputStream b=new FileOutputStream(backup)){ b.write(file.readFully()); } } }catch(Exception e){recovery=true;} }
        // The order matters. Generators are synced before the first draw, and cloud exists before
        // save() so the first save reaches it too. In recovery the dialog offers an import, while
        // play continues without saving.
        k.syncGenerators(); setContentView(view=new GameView()); cloud=new CloudSupport(this); save(); if(recovery) new AlertDialog.Builder(this).setTitle("存档需要恢复").setMessage("原存档仍保留。请导入有效备份；恢复前本次试玩不会覆盖原存档。").setPositiveButton("导入备份", (d,w)->backup(false)).setNegativeButton("暂时试玩", null).show(); }
    /**
     * Saving on pause and clearing the drag state keeps an interrupted gesture from leaving a
     * piece stuck under a finger that is gone.
     */
    @Override protected void onPause(){ super.onPause(); save(); view.drag=-1; view.moving=false; if(cloud!=null) cloud.flush(); } @Override protected void onResume(){ super.onResume(); if(view!=null) view.invalidate(); if(cloud!=null) cloud.onResume(); } @Override protected void onDestroy(){ if(tones!=null) tones.release(); if(cloud!=null) cloud.close(); super.onDestroy(); }
    /**
     * Back first closes an open panel. Only on the main page does it ask whether to quit.
     */
    @Override public void onBackPressed(){ if(view.page!=0){ view.page=0; view.invalidate(); } else new AlertDialog.Builder(this).setTitle("休息一下？").setMessage("进度已自动保存。").setNegativeButton("继续营业",null).setPositiveButton("退出",(d,w)->finish()).show(); }

    /**
     * An open tone is a 110 ms acknowledge; otherwise it is a 45 ms beep. Nothing plays when sound
     * is off or no tone generator exists.
     */
    void beep(boolean open){ if(k.sound&&tones!=null) tones.startTone(open?ToneGenerator.TONE_PROP_ACK:ToneGenerator.TONE_PROP_BEEP,open?110:45); }
    /**
     * Request code 11 is export and 12 is import, and onActivityResult dispatches on them. Import
     * accepts any MIME type because decode does the validation. Without a document picker, a note
     * is shown instead.
     */
    void backup(boolean export){ try{ Intent i=new Intent(export?Intent.ACTION_CREATE_DOCUMENT:Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(export?"application/json":"*/*"); if(export)i.putExtra(Intent.EXTRA_TITLE,"美味合合-v2-"+System.currentTimeMillis()+".json"); startActivityForResult(i,export?11:12); }catch(Exception e){view.note("设备没有可用的文件选择器");} }
    /**
     * Export writes indented JSON. Import reads at most 64 KiB, throwing once the next chunk would
     * pass that, and decodes fully before anything changes. The current file is copied to a
     * timestamped file first. Only then is k swapped and recovery cleared, so the following save()
     * writes again. Any failure leaves k as it was.
     */
    @Override protected void onActivityResult(int requestCode,int result,Intent data){ super.onActivityResult(requestCode,result,data); if(result!=RESULT_OK||data==null||data.getData()==null)return; try{ if(requestCode==11){try(OutputStream out=getContentResolver().openOutputStream(data.getData(),"wt")){out.write(encode().toString(2).getBytes("UTF-8"));} view.note("备份已导出");} else if(requestCode==12){ Kitchen next; try(InputStream in=getContentResolver().openInputStream(data.getData())){ ByteArrayOutputStream b=new ByteArrayOutputStream(); byte[] x=new byte[4096]; int n; while((n=in.read(x))!=-1){ if(b.size()+n>64*1024) throw new IOException(); b.write(x,0,n);} next=decode(b.toByteArray()); } if(file.getBaseFile().exists()) try(FileOutputStream old=new FileOutputStream(new File(getFilesDir(),"before-import-"+System.currentTimeMillis()+".json"))){ old.write(file.readFully()); } k=next; k.syncGenerators(); recovery=false; view.selected=-1; save(); view.note("备份已恢复"); } }catch(Exception e){view.note("备份无效或无法读写，进度未替换");} }

    /**
     * Board cells are 56 units, starting at (14, 265). drag, hover and selected are cell indices,
     * with -1 meaning none. The completed* fields feed page 9. recycleId and recycleUntil allow
     * undoing a single discard for 10 s. toolMode is 0 for none, 1 for the upgrade card and 2 for
     * scissors.
     */
    final class GameView extends View { final Art art=new Art(getAssets()); final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); final ArrayList<Hit> hits=new ArrayList<>(); final ArrayList<Effect> effects=new ArrayList<>(); Canvas c; float scale,ox,oy,dx,dy,sx,sy; final float bx=14,by=265,cell=56; boolean moving; int drag=-1,hover=-1,selected=-1,page=0,albumFamily=0; long messageUntil,frameTime; String message=""; final int brown=-7909331,cream=-3650,orange=-1271990,green=-9258704; int completedSlot=-1,completedItem,completedCoins,completedXp; boolean completedCooking; long recycleUntil; int recycleId,toolMode;
        /**
         * changed() is the shared commit step. syncGenerators returns how many generators were
         * added, and a note appears when it is above zero.
         */
        GameView(){super(MainActivity.this); setContentDescription("美味合合，拖动同款食材合成"); setFocusable(true);} void note(String s){message=s; messageUntil=SystemClock.uptimeMillis()+2600; invalidate();} void changed(){ int added=k.syncGenerators(); save(); invalidate(); if(added>0)note("新发射器已到棋盘，试试不同食材！"); }
        /**
         * These helpers share one Paint. grad resets the shader after drawing so later fills come
         * out flat. c is valid only during the current onDraw.
         */
        void rect(float x,float y,float w,float h,float r,int color){p.setColor(color); p.setShader(null); c.drawRoundRect(x,y,x+w,y+h,r,r,p);} void grad(float x,float y,float w,float h,float r,int a,int b){p.setShader(new LinearGradient(0,y,0,y+h,a,b,Shader.TileMode.CLAMP)); c.drawRoundRect(x,y,x+w,y+h,r,r,p); p.setShader(null);} void text(String t,float x,float y,float sp,int color,boolean bold){p.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT); p.setTextAlign(Paint.Align.CENTER); p.setTextSize(sp); p.setColor(color); c.drawText(t,x,y,p);} void circle(float x,float y,float r,int color){p.setColor(color); c.drawCircle(x,y,r,p);}
        /**
         * btn draws a button and registers its hit box in the same logical coordinates. shade
         * scales each channel, so 200 at .88 becomes 176, and the result is opaque.
         */
        void btn(String t,float x,float y,float w,float h,int top,Runnable task){rect(x,y+3,w,h,13,-4689090); grad(x,y,w,h,13,top,shade(top,.88f)); rect(x+5,y+3,w-10,3,2,0x55FFFFFF); text(t,x+w/2f,y+h/2f+5,14,0xFFFFFFFF,true); hits.add(new Hit(x,y,w,h,task));} int shade(int c,float f){return Color.rgb((int)(Color.red(c)*f),(int)(Color.green(c)*f),(int)(Color.blue(c)*f));}
        /**
         * Cell i sits at column i%W and row i/W. For example, column 2 has its centre x at 14 +
         * 2.5 × 56 = 154.
         */
        float cx(int i){return bx+(i%Kitchen.W+.5f)*cell;} float cy(int i){return by+(i/Kitchen.W+.5f)*cell;} void icon(int id,float x,float y,float s){art.food(c,id,x,y,s);} void ui(int kind,float x,float y,float s){art.tile(c,false,kind,x,y,s);}
        /**
         * Switching pages clears the selection. The panel dims the screen and adds a close button
         * that goes back to page 0.
         */
        void page(int n){page=n; selected=-1; invalidate();} void panel(String title){rect(0,0,420,850,0,0x77000000); rect(13,71,394,727,26,-5939919); grad(18,76,384,716,23,-6751,-2869); grad(20,74,380,93,22,-18838,-2130881); for(int i=0;i<7;i++){int x=21+i*54; int fill=i%2==0?-19585:-1078942; grad(x,132,54,35,18,fill,i%2==0?-19585:-1207189);} grad(73,65,274,72,22,-14988,-1470910); text(title,210,111,26,-3424,true); btn("×",352,79,43,44,-1599371,()->page(0));}

        /**
         * The scale fits 420×850 inside the view, and the offsets centre it. With a panel open,
         * hits are cleared again after the base layer, so only panel buttons respond. A note stays
         * about 2.6 s, repainting every 100 ms until it expires.
         */
        @Override protected void onDraw(Canvas canvas){ frameTime=SystemClock.uptimeMillis(); c=canvas; scale=Math.min(getWidth()/420f,getHeight()/850f); ox=(getWidth()-420*scale)/2; oy=(getHeight()-850*scale)/2; c.drawColor(-9222098); c.save(); c.translate(ox,oy); c.scale(scale,scale); hits.clear(); grad(0,0,420,850,0,-7499,-868722); drawTop(); drawOrders(); drawBoard(); drawBottom(); if(page!=0){hits.clear(); drawPanel();} if(page==0)drawEffects(); if(SystemClock.uptimeMillis()<messageUntil){ rect(20,809,380,32,15,-294238162); text(message,210,831,13,0xFFFFFFFF,true); postInvalidateDelayed(100);} c.restore(); }
        /**
         * The bar fills in proportion to xp%100 across 195 units, never below 3. For example, xp
         * 250 gives 50, which is 97.5 units.
         */
        void drawTop(){ grad(0,0,420,65,0,-1270185,-4427717); rect(51,12,112,32,16,-4953546); ui(20,62,29,36); text(""+k.coins,115,35,18,0xFFFFFFFF,true); rect(177,12,119,32,16,-4953546); text("体力 ∞",235,35,18,0xFFFFFFFF,true); btn("设置",344,9,64,42,orange,()->page(7)); ui(17,24,34,48); grad(19,76,382,44,20,-9611,-1462970); text("Lv."+k.level(),54,104,18,brown,true); rect(90,89,197,16,8,-3239352); rect(91,90,Math.max(3,(k.xp%100)*195/100f),14,7,green); text(k.xp%100+"/100",188,101,11,0xFFFFFFFF,true); btn("奖励",304,79,89,38,green,()->page(6)); }
        /**
         * Each button captures its order index and the order id seen at draw time, and submit gets
         * both. A green check marks an ingredient with at least one matching item. The coin effect
         * flies from the card toward the coin counter at the top left.
         */
        void drawOrders(){ for(int i=0;i<3;i++){ final int order=i; int id=k.orderId[i]; float x=12+i*133; rect(x,140,128,107,14,-4424631); grad(x,136,128,107,14,-2614,-8288); ui(i%2==0?17:18,x+25,144,44); int[] need=k.needs(i); int slot=0; for(int item:need){ icon(item,x+48+slot*42,177,43); if(k.count(item)>0){circle(x+60+slot*42,188,8,green); text("✓",x+60+slot*42,192,12,0xFFFFFFFF,true);} slot++; } boolean ready=k.ready(i); btn(ready?"上菜 +"+k.reward(i):"+"+k.reward(i)+" 金币",x+8,204,112,33,ready?green:-2575236,()->{String done; if(k.submit(order,id)){selected=-1; effects.add(new Effect(20,Effect.COIN,x+64,217,69,25)); beep(true); changed(); done="订单完成！+35 经验";} else done="把所需食材放在已解锁的棋盘格"; note(done);}); } }
        /**
         * Lock 1 draws a wood tile and lock 2 a tray behind the food. A piece is hidden while it
         * is being dragged or while a flight effect is still heading to its cell, so it appears
         * when that effect lands. The dragged icon is drawn last, 21 units above the finger.
         */
        void drawBoard(){ rect(6,256,408,468,12,-6003397); rect(10,260,400,460,9,-404323); for(int i=0;i<Kitchen.N;i++){ int col=i%Kitchen.W,row=i/Kitchen.W; float x=bx+col*cell,y=by+row*cell; rect(x,y,55,55,2,(row+col)%2==0?-4658:-6984); if(k.locks[i]==1)ui(15,x+28,y+27,54); else { if(k.locks[i]==2){rect(x+3,y+5,49,45,9,-3299462); rect(x+5,y+5,45,8,5,-1390692);} if(selected==i||hover==i)rect(x+1,y+1,53,53,8,hover==i?-11675:-3741554); if(k.board[i]!=0&&!(moving&&drag==i)){ boolean flying=false; for(Effect e:effects)if(e.kind==Effect.FLIGHT&&e.id==k.board[i]&&e.toX==cx(i)&&e.toY==cy(i)&&FlightTiming.active(frameTime,e.time))flying=true; if(!flying){ icon(k.board[i],cx(i),cy(i)-1,52); if(Kitchen.food(k.board[i])&&k.locks[i]==0){ rect(x+39,y+39,14,13,5,-5081275); text(""+Kitchen.tier(k.board[i]),x+46,y+49,10,0xFFFFFFFF,true);} if(Kitchen.gen(k.board[i])){circle(x+45,y+43,8,-9652); text("ϟ",x+45,y+48,14,brown,true);}}} } } if(moving&&drag>=0) icon(k.board[drag],dx,dy-21,66); }
        /**
         * The bottom line shows a guide step, the selected item's name or a tip. The action row
         * shows stash, discard and detail buttons for selected unlocked food. Otherwise it offers
         * an undo within the discard window, or else the generator page. A second discard replaces
         * recycleId, so only the latest can be undone.
         */
        void drawBottom(){ text(k.guide==0?"点击棋盘中央的果篮，生产樱桃":k.guide==1?"把樱桃拖到另一颗樱桃上":selected>=0?Kitchen.name(k.board[selected]):"相同食材拖动合成 · 体力无限",210,743,14,brown,true); btn("仓库",10,757,73,43,orange,()->page(2)); btn("图鉴",91,757,73,43,orange,()->page(1)); btn("料理机",172,757,73,43,orange,()->{if(k.level()<2)note("2级开放料理机"); else page(3);}); btn("小鸡",253,757,73,43,orange,()->{if(k.level()<3)note("3级开放小鸡旅行"); else page(4);}); btn("道具",334,757,76,43,orange,()->page(5)); if(selected>=0&&Kitchen.food(k.board[selected])&&k.locks[selected]==0){ btn("收纳",71,806,82,35,green,()->{ if(k.stash(selected)){selected=-1; changed();} else note("仓库已满"); }); btn("丢弃",166,806,82,35,-3303568,()->{recycleId=k.board[selected]; k.board[selected]=0; selected=-1; recycleUntil=SystemClock.uptimeMillis()+10000; changed(); note("已丢弃，可在10秒内撤回");}); btn("食材详情",261,806,88,35,-3566486,()->{albumFamily=Kitchen.family(k.board[selected]); page(1);}); } else if(recycleId!=0&&SystemClock.uptimeMillis()<recycleUntil){ btn("撤回丢弃",140,806,140,35,green,()->{ int empty=k.empty(31); if(empty<0)note("棋盘没有空位"); else {k.add(empty,recycleId);recycleId=0;changed();}}); } else btn(k.pendingGenerators()>0?"待领取发射器 ×"+k.pendingGenerators():"食材发射器 · 5 种产出",98,805,224,37,green,()->page(8)); }
        /**
         * age runs from 0 to 1, over 600 ms for a burst and FlightTiming.DURATION_MS for the rest,
         * and the effect is removed at 1. A burst sends 10 particles at 36° steps, moving out from
         * 8 to 54 units. Its icon pulses up to 1.28× during the first 65%. A flight eases out by
         * 1-(1-age)²: at age .5 it has covered .75 of the way, lifted 45 units at the top of its
         * arc.
         */
        void drawEffects(){ long now=frameTime; Iterator<Effect> it=effects.iterator(); while(it.hasNext()){Effect e=it.next(); float total=e.kind==Effect.BURST?600f:FlightTiming.DURATION_MS, age=(now-e.time)/total; if(age>=1){it.remove();continue;} if(e.kind==Effect.BURST){ for(int i=0;i<10;i++){ double a=i*Math.PI/5.0; float d=age*46+8; ui(23,e.x+(float)Math.cos(a)*d,e.y+(float)Math.sin(a)*d,(1-age)*19); } p.setStyle(Paint.Style.STROKE); p.setStrokeWidth((1-age)*3); circle(e.x,e.y,age*42+12,-1426072488); p.setStyle(Paint.Style.FILL); if(age<.65){c.save(); float s=(float)Math.sin(age/.65*Math.PI)*.28f+1; c.scale(s,s,e.x,e.y); icon(e.id,e.x,e.y,51); c.restore(); } } else { float ease=1-(1-age)*(1-age), nx=e.x+(e.toX-e.x)*ease, ny=e.y+(e.toY-e.y)*ease-(float)Math.sin(age*Math.PI)*45; if(e.kind==Effect.COIN)ui(20,nx,ny,33); else icon(e.id,nx,ny,50); } postInvalidateOnAnimation(); } }
        void drawPanel(){switch(page){case 1:album();break;case 2:warehouse();break;case 3:cooking();break;case 4:travel();break;case 5:tools();break;case 6:rewards();break;case 7:settings();break;case 8:generators();break;case 9:completedJob();break;} }
        /**
         * Family tabs and item cards both run four to a row. Unseen items show "?". The note
         * reports five coins for each newly found item.
         */
        void album(){ panel("美食图鉴"); text("发现 "+k.seenCount()+" / "+Kitchen.totalFoods(),210,197,18,brown,true); for(int i=0;i<Kitchen.FAMILY.length;i++){ final int family=i; btn(Kitchen.FAMILY[i],27+i%4*94,215+i/4*44,86,37,i==albumFamily?green:orange,()->{albumFamily=family; invalidate();}); } int n=Kitchen.FOOD[albumFamily].length; for(int i=1;i<=n;i++){ int id=Kitchen.id(albumFamily,i); float x=68+(i-1)%4*95, y=392+(i-1)/4*103; rect(x-39,y-40,78,82,15,-797285); if(k.seen[id])icon(id,x,y,70); else text("?",x,y+19,48,-2838926,true); text(""+i,x-27,y-23,16,brown,true); text(k.seen[id]?Kitchen.name(id):"未发现",x,y+62,12,brown,false); } btn("领取发现奖励",82,707,256,48,green,()->{int found=k.collectAlbum();changed();note(found>0?"发现奖励 +"+found*5+" 金币":"暂无新发现奖励");}); }
        /**
         * Sixteen slots sit four to a row. When a restore fails, the note tells an empty slot
         * apart from a full board.
         */
        void warehouse(){ panel("食材仓库"); text("点击食材取回棋盘 · 16 格",210,196,17,brown,true); for(int i=0;i<16;i++){float x=37+i%4*88,y=220+i/4*105; rect(x,y,81,92,14,-1060454); if(k.store[i]!=0){icon(k.store[i],x+40,y+38,68);text(Kitchen.name(k.store[i]),x+40,y+80,12,brown,true);}else text("空",x+40,y+53,16,-4417440,false);final int slot=i;hits.add(new Hit(x,y,81,92,()->{String done;if(k.restore(slot)){changed();done="食材已取回";}else done=k.store[slot]==0?"这是空仓位":"棋盘没有空位";note(done);}));}text("先在棋盘选中食材，再点击「收纳」",210,713,15,brown,false);}
        /**
         * Rounds up to whole seconds: 61001 ms left becomes 62 s, shown as "01:02". At 0 it shows
         * the waiting text instead.
         */
        String remain(long end){long s=Math.max(0,(end-System.currentTimeMillis()+999)/1000);return s==0?"已完成，等待领取":String.format(Locale.ROOT,"%02d:%02d",s/60,s%60);} 
        /**
         * While a job runs, the panel repaints every 250 ms for the countdown, and the button
         * finishes at once whether or not time is up. The recipe button turns green only when the
         * level gate is met and both ingredients are present.
         */
        void cooking(){ panel("神奇料理机"); ui(19,210,265,140); if(k.cook>0){text("制作："+Kitchen.name(k.cookOutput),210,375,21,brown,true);text(remain(k.cook),210,425,27,brown,true);btn(System.currentTimeMillis()>=k.cook?"领取料理":"免费一键完成",81,485,258,52,green,()->finishJob(true));text("免费完成不会消耗任何资源",210,574,15,brown,false);postInvalidateDelayed(250);}
        else { text("两种食材制作新料理 · 2 分钟",210,363,17,brown,true); for(int i=0;i<4;i++){final int recipe=i;float y=388+i*77;rect(28,y,364,70,12,-8293);int[] raw=Kitchen.RECIPES[i];icon(raw[0],61,y+29,42);text("+",89,y+33,18,brown,true);icon(raw[1],116,y+29,42);text("→",146,y+33,18,brown,true);icon(Kitchen.id(8+i,1),182,y+29,45);text(Kitchen.RECIPE_NAMES[i],123,y+62,12,brown,true);boolean open=k.level()>=Kitchen.RECIPE_GATE[i];btn(open?"制作":Kitchen.RECIPE_GATE[i]+"级开放",250,y+16,124,41,open&&k.hasItems(raw)?green:-3562127,()->{if(k.startCook(recipe,System.currentTimeMillis())){selected=-1;changed();}else note(k.level()<Kitchen.RECIPE_GATE[recipe]?"等级尚未达到":"需要 "+Kitchen.name(Kitchen.RECIPES[recipe][0])+" 和 "+Kitchen.name(Kitchen.RECIPES[recipe][1]));});} text("同款料理也能在棋盘继续合成升级",210,734,15,brown,false);} }
        /**
         * A target of 0 means nothing is running. Coins and xp are sampled before finish so page 9
         * can show the gains. The new item is read from the cell that empty(31) reported before
         * the call. messageUntil=0 hides any pending note.
         */
        void finishJob(boolean cooking){ long target=cooking?k.cook:k.trip; if(target==0)return; int empty=k.empty(31); int beforeCoins=k.coins, beforeXp=k.xp; if(k.finish(cooking,true,System.currentTimeMillis())){ completedCooking=cooking; completedSlot=empty; completedItem=k.board[empty]; completedCoins=k.coins-beforeCoins; completedXp=k.xp-beforeXp; selected=-1; page=9; messageUntil=0; beep(true); changed(); } else note("棋盘没有空位，奖励会保留"); }
        /**
         * Row and column are shown counting from 1. "Go to board" selects the slot only if it
         * still holds that item.
         */
        void completedJob(){ panel(completedCooking?"制作完成":"小鸡回来了"); text(completedCooking?"新鲜料理已做好！":"旅途伴手礼已送达！",210,210,23,brown,true); grad(92,237,236,214,24,-9096,-5451); icon(completedItem,210,326,144); text(Kitchen.name(completedItem)+" ×1",210,427,22,brown,true); text("已放入棋盘，不用再次领取",210,492,18,brown,true); text("第 "+((completedSlot/Kitchen.W)+1)+" 行 · 第 "+((completedSlot%Kitchen.W)+1)+" 列",210,527,16,brown,false); text((completedCoins>0?"金币 +"+completedCoins+"   ":"")+"经验 +"+completedXp,210,569,18,brown,true); btn("去棋盘查看",65,609,290,55,green,()->{page=0; selected=completedSlot>=0&&k.board[completedSlot]==completedItem?completedSlot:-1; invalidate();}); btn(completedCooking?"继续制作":"继续旅行",104,682,212,48,orange,()->page(completedCooking?3:4)); text("免费完成 · 不消耗金币或道具",210,759,14,brown,false); }
        /**
         * The trip uses the same start, countdown and finish flow as cooking, with false passed to
         * finishJob.
         */
        void travel(){ panel("小鸡旅行"); ui(16,210,290,190); text(k.trip>0?"正在寻访中秋美食":"带着好心情出发",210,428,22,brown,true); text(k.trip>0?remain(k.trip):"旅程 5 分钟 · 寻找月饼",210,478,23,brown,true); btn(k.trip==0?"出发旅行":System.currentTimeMillis()>=k.trip?"领取伴手礼":"免费一键完成",75,537,270,54,green,()->{if(k.trip==0){k.startTrip(System.currentTimeMillis());changed();}else finishJob(false);}); text("已完成 "+k.tripCount+" 次旅行",210,636,18,brown,false); text("免费完成不会消耗金币或道具",210,688,15,brown,false); if(k.trip>0)postInvalidateDelayed(250); }
        /**
         * Tool buttons only set toolMode; the next board tap in onTouchEvent applies it. superMode
         * flips between 0 and 1 only at level 6 and above.
         */
        void tools(){ panel("餐厅工具"); ui(21,96,248,90); text("升级卡 ×"+k.up,253,235,20,brown,true); btn("选择棋子使用",176,257,193,43,green,()->{page=0;toolMode=1;note("点击要升一级的食材");}); ui(22,96,374,90); text("剪刀 ×"+k.cut,253,361,20,brown,true); btn("选择棋子使用",176,383,193,43,green,()->{page=0;toolMode=2;note("点击食材拆成两个低一级食材");}); text("超级按钮",210,498,23,brown,true); text(k.level()<6?"餐厅 6 级开放":"直接生产二级食材",210,532,17,brown,false); btn(k.superMode==1?"已开启 · 点击关闭":"开启超级按钮",79,558,262,47,k.level()>=6?green:-4350602,()->{if(k.level()<6)note("餐厅6级开放");else{k.superMode=1-k.superMode;changed();}}); btn("管理食材发射器",79,674,262,48,orange,()->page(8)); }
        /**
         * Shows five levels in a row starting at max(1, level-2), so level 7 lists 5 to 9. lv is
         * checked below 100 before milestone is indexed. Each button captures its own lv.
         */
        void rewards(){ panel("成长奖励"); text("餐厅等级 "+k.level()+" · 完成订单 "+k.completed,210,200,19,brown,true); for(int i=0;i<5;i++){int lv=Math.max(1,k.level()-2)+i,y=221+i*90;rect(30,y,360,79,15,-9333);ui(24,74,39+y,65);text("Lv."+lv+"  金币 +"+lv*10,215,y+27,18,brown,true);btn(lv>=100?"已满级":k.milestone[lv]?"已领取":"领取",157,y+38,199,34,lv<=k.level()&&lv<100&&!k.milestone[lv]?green:-3432087,()->{String done;if(k.collectLevel(lv)){changed();done="成长奖励已领取";}else done="尚未达到等级，或已经领取";note(done);});} btn("解锁发射器",100,706,220,46,green,()->page(8)); }
        /**
         * If the generator is already placed, the board's selection moves to its cell. Otherwise
         * placeGen is tried, and the note gives the reason when it fails.
         */
        void generators(){ panel("食材发射器"); String[] note={"水果合成链","雪糕 / 海鲜，交替产出","蜂蜜合成链","蔬菜合成链","面食 / 香醋，交替产出"}; for(int i=0;i<5;i++){final int gen=i;float y=187+i*110; ui(i+10,77,40+y,80); text(Kitchen.GENERATORS[i]+" · "+Kitchen.GATE[i]+"级",260,y+16,18,brown,true); text(note[i],260,y+42,14,brown,false); String label=k.hasGen(i)?"查看棋盘位置":k.level()>=Kitchen.GATE[i]?"放入棋盘":"尚未解锁"; btn(label,166,y+54,207,39,k.level()>=Kitchen.GATE[i]?green:-4350602,()->{String done; if(k.hasGen(gen)) {page=0;selected=k.generatorAt(gen);done="点亮的就是"+Kitchen.GENERATORS[gen];} else if(k.placeGen(gen)){changed();done="发射器已放上棋盘";} else done=k.level()<Kitchen.GATE[gen]?"等级尚未达到":"请腾出棋盘空格，发射器会自动出现";note(done);});} }
        /**
         * choice follows the order of labels, so changing one list means changing the switch to
         * match.
         */
        void settings(){ panel("设置与帮助"); String[] labels={"音效："+(k.sound?"开":"关"),"NAS 备份与在线更新","导出存档备份","从备份恢复","玩法说明","返回餐厅"}; for(int i=0;i<labels.length;i++){ final int choice=i; btn(labels[i],54,195+i*80,312,54,i==0?green:orange,()->{switch(choice){case 0:k.sound=!k.sound;changed();break;case 1:cloud.show();break;case 2:backup(true);break;case 3:new AlertDialog.Builder(MainActivity.this).setTitle("恢复备份").setMessage("恢复后使用备份的进度。当前存档会另存为导入前备份。").setNegativeButton("取消",null).setPositiveButton("选择文件",(d,w)->backup(false)).show();break;case 4:new AlertDialog.Builder(MainActivity.this).setTitle("餐厅手册").setMessage("点击棋盘上的发射器生产食材。拖到空格可移动；同款同级食材合成升级。带木托的食材需要同款合成解锁；合成会显露附近木块中的食材。升级后自动获得新的发射器；满棋盘时先腾出空位。底部发射器入口可查看所有合成来源。冰箱交替产雪糕和海鲜，工坊交替产面食和醋。上菜获得金币与经验，图鉴和成长页也有奖励。料理与旅行可免费一键完成。").setPositiveButton("知道了",null).show();break;case 5:page(0);break;}}); } text("无限体力 · 永久营业 · 离线存档",210,739,15,brown,true); }
        /**
         * Removes flight effects aimed at the cell's centre. Without this, drawBoard would keep
         * that piece hidden while it is being dragged onto or merged into. A negative index is
         * ignored.
         */
        void landFlightAt(int index){if(index<0)return;Iterator<Effect> it=effects.iterator();while(it.hasNext()){Effect e=it.next();if(e.kind==Effect.FLIGHT&&e.toX==cx(index)&&e.toY==cy(index))it.remove();}}
        /**
         * Returns -1 outside the board. For example, (100, 300) gives column 86/56 = 1 and row
         * 35/56 = 0, which is index 1.
         */
        int at(float x,float y){ if(x<bx||x>=bx+cell*Kitchen.W||y<by||y>=by+cell*Kitchen.H)return -1; return (int)((x-bx)/cell)+(int)((y-by)/cell)*Kitchen.W; }
        /**
         * Undoes onDraw's translate and scale, so touches use the same coordinates as hit boxes
         * and cells.
         */
        @Override public boolean onTouchEvent(MotionEvent e){ float x=(e.getX()-ox)/scale,y=(e.getY()-oy)/scale;
            // A drag starts only on page 0, on an unlocked, non-empty cell, and becomes a move
            // after 7 units. A second pointer cancels it and moves the start point far away, so
            // lifting is not read as a tap. A move result above 0 succeeded, and above 1 also
            // merged. A tap moves less than 15 units and runs the first box that holds both the
            // down and up points. Otherwise the board handles it in this order: wood dialog, tool
            // (cleared after any attempt), generator output, tray hint, selection.
            switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:dx=sx=x;dy=sy=y;moving=false;drag=page==0?at(x,y):-1;if(drag>=0&&(k.locks[drag]!=0||k.board[drag]==0))drag=-1;if(drag>=0){landFlightAt(drag);invalidate();}return true;case MotionEvent.ACTION_MOVE:dx=x;dy=y;if(drag>=0&&Math.hypot(x-sx,y-sy)>7)moving=true;hover=moving?at(x,y):-1;invalidate();return true;case MotionEvent.ACTION_CANCEL:drag=hover=-1;moving=false;invalidate();return true;case MotionEvent.ACTION_POINTER_DOWN:drag=hover=-1;moving=false;sx=sy=-10000;invalidate();return true;case MotionEvent.ACTION_UP:if(moving&&drag>=0){int to=at(x,y);landFlightAt(drag);landFlightAt(to);int result=k.move(drag,to);if(result>0){selected=to;if(result>1){effects.add(new Effect(k.board[to],Effect.BURST,cx(to),cy(to),0,0));beep(true);}changed();}else if(to!=drag)note("移到空格，或拖到同款同级食材");}else if(Math.hypot(x-sx,y-sy)<15){ boolean used=false; for(Hit h:new ArrayList<>(hits)) if(h.box.contains(x,y)&&h.box.contains(sx,sy)){h.task.run();used=true;break;} if(!used&&page==0){int cellIndex=at(x,y); if(cellIndex>=0){if(k.locks[cellIndex]==1)new AlertDialog.Builder(MainActivity.this).setTitle("木块里的食材").setMessage("在附近合成可显露食材，也可花费15金币提前显露。").setNegativeButton("返回",null).setPositiveButton("15金币显露",(d,w)->{if(k.openWood(cellIndex))changed();else note("金币不足");}).show();else if(toolMode!=0){if(k.tool(cellIndex,toolMode==1)){effects.add(new Effect(k.board[cellIndex],Effect.BURST,cx(cellIndex),cy(cellIndex),0,0));beep(true);changed();}else note("等级不符、道具不足或空位不够");toolMode=0;}else if(Kitchen.gen(k.board[cellIndex])){int out=k.produce(cellIndex);if(out>=0){effects.add(new Effect(k.board[out],Effect.FLIGHT,cx(cellIndex),cy(cellIndex),cx(out),cy(out)));beep(false);changed();}else note("棋盘满了，请合成或收纳食材");}else if(k.locks[cellIndex]==2)note("拖来同款 "+Kitchen.name(k.board[cellIndex])+" 合成解锁");else selected=k.board[cellIndex]==0?-1:cellIndex; } } performClick(); } drag=hover=-1; moving=false; invalidate(); return true;}return true;} @Override public boolean performClick(){super.performClick();return true;} class Hit{RectF box;Runnable task;Hit(float x,float y,float w,float h,Runnable r){box=new RectF(x,y,x+w,y+h);task=r;}}
            /**
             * The start time uses uptime milliseconds, matching frameTime. A burst uses only x and
             * y; flight and coin effects travel to toX and toY.
             */
            class Effect{int id,kind;float x,y,toX,toY;long time;Effect(int item,int type,float sx,float sy,float tx,float ty){id=item;kind=type;x=sx;y=sy;toX=tx;toY=ty;time=SystemClock.uptimeMillis();} static final int BURST=0,FLIGHT=1,COIN=2;}
    }
}

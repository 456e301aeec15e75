/*
 * Renders a history panel below the map. It has a header with previous and next buttons around the
 * shown snapshot date plus a Live button, a transport row for step, play or pause and speed, and a
 * track that places each snapshot by its capture time. Snapshot state lives in MapHistory: this
 * widget reads it every frame and forwards clicks and keys to it. Dragging on the track previews
 * the nearest snapshot, and that snapshot is selected only on release. Layout and the date label
 * are cached and rebuilt only when their inputs change.
 */
package dev.bribeza.astrolabe.gui;

import dev.bribeza.astrolabe.data.HistoryIndex;
import dev.bribeza.astrolabe.data.MapHistory;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class HistoryTimeline extends AbstractWidget{
 // Focus indices: 0-2 header buttons, 3-5 transport buttons, 6 speed, 7 track.
 private static final DateTimeFormatter TICK=DateTimeFormatter.ofPattern("MMM d").withZone(ZoneId.systemDefault());private final MapHooks hooks;private boolean dragging;private HistoryIndex.Entry preview;private int focus,previousX,nextX;private List<HistoryIndex.Entry> layoutEntries;private int layoutWidth=-1;private int[] markerX=new int[0],tickX=new int[0];private String[] tickText=new String[0];private String selectionId;private HistoryIndex.Entry selection;private long labelTime=Long.MIN_VALUE;private boolean shortLabel;private String dateLabel="Live";
 /**
  * Rebuilds only for a different list instance or track width, and clears selectionId so
  * selected() looks the entry up again. A marker closer than 4 px to the last kept one is skipped.
  * The tick count is width/62 clamped to 2..6; for example, a 300 px track gets 4 ticks at 0, 100,
  * 200 and 300, dated evenly between the first and last capture.
  */
 private void updateLayout(List<HistoryIndex.Entry> entries){int width=trackRight()-trackLeft();if(layoutEntries==entries&&layoutWidth==width)return;layoutEntries=entries;layoutWidth=width;selectionId=null;ArrayList<Integer>marks=new ArrayList<>();int last=-100,stepX=62;for(HistoryIndex.Entry entry:entries){int mark=(int)Math.round(width*TimelineScale.fraction(entries,entry.capturedAt()));if(mark-last>=4){marks.add(mark);last=mark;}}markerX=marks.stream().mapToInt(Integer::intValue).toArray();int ticks=entries.isEmpty()?0:Math.max(2,Math.min(6,width/stepX));tickX=new int[ticks];tickText=new String[ticks];for(int index=0;index<ticks;index++){double position=(double)index/(ticks-1);long start=entries.getFirst().capturedAt(),end=entries.getLast().capturedAt();tickX[index]=(int)Math.round(position*width);tickText[index]=TICK.format(Instant.ofEpochMilli(start+Math.round(position*(end-start))));}}
 /**
  * Scans the list only when the cursor id changes. An empty id, or an id not in the list, yields
  * null, which dateLabel() shows as Live.
  */
 private HistoryIndex.Entry selected(List<HistoryIndex.Entry> entries){String id=MapHistory.cursorId();if(!Objects.equals(selectionId,id)){selectionId=id;selection=null;if(!id.isEmpty())for(HistoryIndex.Entry entry:entries)if(entry.id().equals(id)){selection=entry;break;}}return selection;}
 /**
  * While dragging, the preview takes priority over the cursor. The text is recomputed only when
  * the capture time or the compact flag changes; below 420 px, the first space followed by four
  * digits is removed to drop the year.
  */
 private String dateLabel(){HistoryIndex.Entry current=preview!=null?preview:selected(MapHistory.entries());long capturedAt=current==null?Long.MIN_VALUE:current.capturedAt();boolean compact=width<420;if(capturedAt!=labelTime||compact!=shortLabel){labelTime=capturedAt;shortLabel=compact;dateLabel=current==null?"Live":MapHistory.date(capturedAt);if(compact)dateLabel=dateLabel.replaceFirst(" \\d{4}","");}return dateLabel;}
 HistoryTimeline(MapHooks hooks,int screenWidth,int screenHeight){super(32,screenHeight-76,Math.max(180,screenWidth-64),60,Component.literal("History timeline"));this.hooks=hooks;}
 /**
  * The track begins 140 px from the left edge, past the transport row that ends at 127, and stops
  * 12 px before the right edge.
  */
 boolean shown(){return MapHistory.opened()&&hooks.chromeShown();}private int trackLeft(){return getX()+140;}private int trackRight(){return getRight()-12;}private int trackY(){return getY()+48;}
 private boolean track(double x,double y){return x>=trackLeft()-5&&x<=trackRight()+5&&y>=getY()+27&&y<getBottom()-3;}
 private int point(HistoryIndex.Entry entry){return trackLeft()+(int)Math.round((trackRight()-trackLeft())*TimelineScale.fraction(MapHistory.entries(),entry.capturedAt()));}
 /**
  * Turns the pointer x into a fraction of the track and takes the nearest entry; a negative index
  * from nearest clears the preview.
  */
 private void preview(double x){int nearest=TimelineScale.nearest(MapHistory.entries(),(x-trackLeft())/(trackRight()-trackLeft()));preview=nearest<0?null:MapHistory.entries().get(nearest);}
 /**
  * While hidden, the drag and preview state are dropped, so a later release commits nothing. The
  * previous and next buttons are placed around the measured label, and their x positions are
  * stored for mouseClicked to hit-test. A tick label that would start within 6 px of the last
  * drawn label's right edge is skipped, together with its tick line.
  */
 protected void extractWidgetRenderState(GuiGraphicsExtractor g,int mx,int my,float delta){if(!shown()){dragging=false;preview=null;return;}MapHistory.ensureLoaded();Font font=Minecraft.getInstance().font;int left=getX(),top=getY(),right=getRight();BankSkin.panel(g,left,top,width,height);g.fill(left+5,top+24,right-5,top+25,BankPalette.GOLD_DIM);g.outline(left+10,top+7,10,10,BankPalette.GOLD);g.fill(left+14,top+9,left+15,top+13,BankPalette.GOLD);g.fill(left+14,top+12,left+18,top+13,BankPalette.GOLD);g.fill(left+8,top+6,left+11,top+9,BankPalette.GOLD);if(width>=340)g.text(font,"History",left+26,top+9,BankPalette.GOLD,false);updateLayout(MapHistory.entries());String label=dateLabel();int center=left+width/2,dateWidth=font.width(label);previousX=center-dateWidth/2-19;nextX=center+dateWidth/2+7;button(g,previousX,top+4,16,18,"<",mx,my,0);button(g,nextX,top+4,16,18,">",mx,my,1);if(MapHistory.busy()&&MapHistory.cursorId().isEmpty()&&preview==null)UiSkeleton.icon(g,center-dateWidth/2,top+9,Math.max(30,dateWidth),7);else g.centeredText(font,label,center,top+9,BankPalette.INK);if(MapHistory.busy()&&!MapHistory.cursorId().isEmpty())UiSkeleton.mark(g,left+26,top+20);button(g,right-52,top+4,44,18,"Live",mx,my,2);int by=top+32;transport(g,left+8,by,0,mx,my);transport(g,left+35,by,1,mx,my);transport(g,left+62,by,2,mx,my);button(g,left+91,by,36,20,MapHistory.speed()+"x",mx,my,6);int trackY=trackY(),trackLeft=trackLeft(),trackRight=trackRight();List<HistoryIndex.Entry> entries=MapHistory.entries();if(entries.isEmpty()){if(MapHistory.busy())UiSkeleton.icon(g,trackLeft,trackY-2,trackRight-trackLeft,4);else{String status=MapHistory.error().isEmpty()?"No snapshots":MapHistory.error()+" / Retry";g.text(font,BankSkin.clip(font,status,trackRight-trackLeft),trackLeft,top+39,BankPalette.MUTED,false);}return;}g.fill(trackLeft,trackY,trackRight+1,trackY+1,BankPalette.GOLD_DIM);for(int mark:markerX){int markX=trackLeft+mark;g.fill(markX-1,trackY-1,markX+2,trackY+2,BankPalette.GOLD_DIM);}int lastLabelRight=Integer.MIN_VALUE;for(int index=0;index<tickX.length;index++){String text=tickText[index];int markX=trackLeft+tickX[index];int labelX=Math.clamp(markX-font.width(text)/2,trackLeft,trackRight-font.width(text));if(labelX>=lastLabelRight+6){g.text(font,text,labelX,top+29,BankPalette.INK,false);lastLabelRight=labelX+font.width(text);g.fill(markX,trackY-4,markX+1,trackY+5,BankPalette.GOLD);}}HistoryIndex.Entry selected=preview!=null?preview:selected(entries);if(selected!=null){int selectedX=point(selected);g.outline(selectedX-3,trackY-3,7,7,BankPalette.GOLD_BRIGHT);g.fill(selectedX-1,trackY-1,selectedX+2,trackY+2,BankPalette.GOLD_BRIGHT);}if(track(mx,my)&&!dragging){int nearest=TimelineScale.nearest(entries,(double)(mx-trackLeft)/(trackRight-trackLeft));g.setTooltipForNextFrame(font,Component.literal(MapHistory.date(entries.get(nearest).capturedAt())),mx,my);}if(!MapHistory.error().isEmpty()){g.fill(trackLeft,top+27,trackRight,top+40,BankPalette.INSET);g.text(font,BankSkin.clip(font,"Couldn't load / Retry",trackRight-trackLeft),trackLeft,top+29,BankPalette.WARNING,false);}}
 private void button(GuiGraphicsExtractor g,int x,int y,int w,int h,String label,int mx,int my,int index){BankSkin.button(g,Minecraft.getInstance().font,x,y,w,h,label,mx>=x&&mx<x+w&&my>=y&&my<y+h,false);if(isFocused()&&focus==index)g.outline(x,y,w,h,BankPalette.GOLD);}
 /**
  * Kind 0 draws a left-pointing triangle with a bar, and kind 2 a right-pointing one. Kind 1 draws
  * a bare triangle for play or two bars while playing. The focus index is kind+3.
  */
 private void transport(GuiGraphicsExtractor g,int x,int y,int kind,int mx,int my){button(g,x,y,24,20,"",mx,my,kind+3);int tint=BankPalette.INK,mid=x+12,cy=y+10;if(kind==1&&MapHistory.playing()){g.fill(mid-4,cy-4,mid-2,cy+4,tint);g.fill(mid+2,cy-4,mid+4,cy+4,tint);}else{int d=kind==0?-1:1;for(int i=0;i<5;i++){g.fill(mid+d*(i-2),cy-4+i,mid+d*(i-2)+1,cy+5-i,tint);}if(kind!=1)g.fill(mid+d*4,cy-4,mid+d*4+1,cy+5,tint);}}
 @Override public boolean isMouseOver(double mx,double my){return shown()&&super.isMouseOver(mx,my);}public boolean shouldTakeFocusAfterInteraction(){return true;}
 /**
  * Only button 1 acts; other buttons over the widget are consumed without effect. While an error
  * shows, a click on the warning strip retries before any track handling. A track press on an
  * empty list starts a refresh unless one is already busy; otherwise it pauses playback and starts
  * a drag preview.
  */
 @Override public boolean mouseClicked(MouseButtonEvent event,boolean dbl){if(!isMouseOver(event.x(),event.y()))return false;if(event.button()!=1)return true;hooks.focusTimeline();if(!MapHistory.error().isEmpty()&&event.x()>=trackLeft()&&event.y()>=getY()+27&&event.y()<getY()+40){MapHistory.retry();return true;}if(track(event.x(),event.y())){if(MapHistory.entries().isEmpty()){if(!MapHistory.busy())MapHistory.refresh();}else{MapHistory.pause();dragging=true;focus=7;preview(event.x());}return true;}
 // The header buttons use the positions stored by the last render. The transport offsets 8, 35, 62
 // and 91 match the drawn x positions.
 int mouseY=(int)event.y(),mouseX=(int)event.x();if(mouseY<getY()+24){if(mouseX>=getRight()-52)act(2);else if(mouseX>=previousX&&mouseX<previousX+16)act(0);else if(mouseX>=nextX&&mouseX<nextX+16)act(1);}else if(mouseY>=getY()+32){int x=mouseX-getX();if(x>=8&&x<32)act(3);else if(x>=35&&x<59)act(4);else if(x>=62&&x<86)act(5);else if(x>=91&&x<127)act(6);}return true;}
 /**
  * Indices 0 and 3 both step back, and 1 and 5 both step forward, because the header and transport
  * rows offer the same action. Live also drops any drag preview.
  */
 private void act(int action){focus=action;switch(action){case 0,3->MapHistory.step(-1);case 1,5->MapHistory.step(1);case 2->{dragging=false;preview=null;MapHistory.goLive();}case 4->MapHistory.togglePlay();case 6->MapHistory.cycleSpeed();default->{}}playButtonClickSound(Minecraft.getInstance().getSoundManager());}
 @Override public boolean mouseDragged(MouseButtonEvent event,double dx,double dy){if(!dragging)return false;preview(event.x());return true;}
 @Override public boolean mouseReleased(MouseButtonEvent event){if(!dragging)return false;dragging=false;if(shown()&&preview!=null)MapHistory.select(preview);preview=null;return true;}
 /**
  * Focus wraps around the 8 indices; for example, shift-tab from 0 gives 7. Arrows step whatever
  * has focus. With the track (7) focused, selection toggles play, because act() has no case 7.
  */
 boolean onKey(KeyEvent event){if(event.isCycleFocus()){focus=Math.floorMod(focus+(event.hasShiftDown()?-1:1),8);return true;}if(event.isLeft()||event.isRight()){MapHistory.step(event.isLeft()?-1:1);return true;}if(event.isSelection()||event.isConfirmation()){if(focus==7)MapHistory.togglePlay();else act(focus);return true;}return false;}
 /**
  * The array is indexed by focus, so its eight entries must stay in focus-index order.
  */
 @Override protected void updateWidgetNarration(NarrationElementOutput out){String[] actions={"Previous snapshot","Next snapshot","Live","Previous snapshot",MapHistory.playing()?"Pause":"Play","Next snapshot","Playback speed "+MapHistory.speed()+"x","Scrub timeline with left and right arrows"};out.add(NarratedElementType.TITLE,Component.literal("History / "+MapHistory.label()+" / "+actions[focus]));}
}

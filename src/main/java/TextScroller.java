import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScroller {
    public int        mode;
    public int        trackColor = 0xff666666;   // scrollbar background
    public int        thumbColor = 0xffaaaaaa;   // scrollbar thumb and arrows

    public int        textColor;
    public int        highlightColor;
    public int        bgColor;
    public int        options;

    public int        style   = 0;
    public int        textAnchor = Graphics.TOP | Graphics.LEFT;
    private int       width;             // page content width
    private int       height;            // page height
    public int        scrollStep     = 1;           // pixels per frame in auto mode
    public int        savedOffset; // grab origin (manual)
    public int        dragPointerY;
    private int       scrollOffset;
    private boolean   overflowed;
    public int        viewHeight;
    public int        lineWidth;
    public int        textWidth;
    private int       holdFrames     = 0;           // manual hold counter
    private int       contentHeight;
    public String[] lines;

    // Marker : markers[i][0]=row starts with marker[i]. [1]=number of characters from the beginning. [2]=style. [3]=color. [4]=background color
    private int[][]   markers;
    public int        fontSize        = Font.SIZE_SMALL;

    private int       pageSpan;          // height for matching ONE page : multiple of lineHeight <= height
    private int       lineHeight;
    public TextScroller(int mode,int width,int height,int textColor,int highlightColor,int bgColor,int options) {
        this.mode=mode;
        this.width=width;
        this.height=height;
        this.textColor=textColor;
        this.highlightColor=highlightColor;
        this.bgColor=bgColor;
        this.options=options;
        markers=new int[0][];
    }

    public int[]      keyMasks        = DEFAULT_KEY_MASKS;
    public static final int[] DEFAULT_KEY_MASKS = {
        4100,       // mode 0: line up; mode 2: pause
        8448,       // mode 0: line down; mode 2: faster
        16400,      // mode 0: page up
        360544      // mode 0: page down; mode 1: next page
    };

    // ===== Configuration/preparation =====

    /** Size of text area (used for paint/center). */
    public final void setSize(int w,int h) {
        width=w; height=h;
    }

    /**
     * Wraps the text into lines that fit the area and records the inline
     * `c (text color), `b (highlight color) and `s (style) markers.
     */
    public final void setText(String s) {
        int savedFontSize=GameUtil.font.getSize();
        GameUtil.setFontSize(fontSize);
        clearText();
        lineHeight=GameUtil.fontHeight+2;

        Vector rows=new Vector();
        lineWidth=width;
        overflowed=false;

        StringBuffer sb=new StringBuffer();
        int ts=style,tc=textColor,ths=highlightColor,sl=s.length();
        for(int j=0;j<sl;j++) {
            if(s.charAt(j)=='\n'||s.charAt(j)=='|') {
                // 换行
                rows.addElement(sb.toString());
                sb.setLength(0);
            } else if(s.charAt(j)=='`') {
                // 读取tag
                int tmIndex=markers.length;
                // Markers grow by one slot per tag; a tag is recorded against the current row
                // index and the character count already buffered, so it applies from that column
                // onward.
                int[][] oldMarkers=markers;
                markers=new int[tmIndex+1][];
                System.arraycopy(oldMarkers,0,markers,0,tmIndex);
                markers[tmIndex]=new int[5];
                markers[tmIndex][0]=rows.size();
                markers[tmIndex][1]=sb.length();
                // The tag letter is read at j+1 with no bounds check, so a trailing backtick at
                // the end of the text throws StringIndexOutOfBoundsException.
                switch(s.charAt(j+1)) {
                    // 属性
                    case 'c':
                        // Reads exactly six hex digits after "`c" and forces the alpha byte to
                        // opaque; j then advances so the loop's j++ lands past the colour value.
                        tc=Integer.valueOf(s.substring(j+2,j+8),16).intValue()|0xff000000;
                        j+=2+5; // 除去tag和颜色值本身
                        break;
                    case 'b':
                        ths=Integer.valueOf(s.substring(j+2,j+8),16).intValue()|0xff000000;
                        j+=2+5; // 除去tag和颜色值本身
                        break;
                    case 's':            // S N C A
                        switch(s.charAt(j+2)) {
                            case 'N':
                                ts=0;
                                break;
                            case 'S':
                                ts=256;
                                break;
                            case 'C':
                                ts=170;
                                break;
                            case 'A':
                                ts=495;
                                break;
                        }
                        // Skips the "`s" prefix and the style letter; an unknown letter leaves the
                        // previous style but still consumes three characters.
                        j+=2;
                        break;
                }
                markers[tmIndex][2]=ts;
                markers[tmIndex][3]=tc;
                markers[tmIndex][4]=ths;
            } else {
                sb.append(s.charAt(j));
                int w=GameUtil.stringWidth(sb.toString());
                // When the appended character overflows the line, it is removed and j is stepped
                // back so the same character starts the next row.
                if(w>lineWidth) {
                    sb.setLength(sb.length()-1);
                    j--;
                    rows.addElement(sb.toString());
                    sb.setLength(0);
                }
            }
            // Flushes the last partial row once the final character is processed; after a tag or
            // newline at the end this adds an empty row.
            if(j==sl-1) rows.addElement(sb.toString());

            // text does not fit: leave room for the scrollbar and wrap again
            if(this.mode==0&&(!overflowed&&(options&4)==0)) {
                int tempHeight=rows.size()*lineHeight;
                // A height exactly filled but with text still left also counts as overflow,
                // because the next row would spill.
                if(tempHeight>height||tempHeight==height&&j<sl-1) {
                    overflowed=true;
                    // Restarts the whole wrap from the first character at a width 5 pixels
                    // narrower, discarding rows, markers and tag state so the retry starts clean.
                    j=-1;
                    lineWidth=width-5;
                    rows.removeAllElements();
                    sb.setLength(0);
                    markers=new int[0][];
                    ts=style;
                    tc=textColor;
                    ths=highlightColor;
                }
            }
        }

        lines=new String[rows.size()];
        rows.copyInto(lines);

        contentHeight=lines.length*lineHeight;

        // Options bit 1 shrinks the text width to the widest wrapped line, plus the 5-pixel
        // scrollbar when overflowed.
        if((options&1)!=0) {
            lineWidth=0;
            for(int j=0;j<lines.length;j++) {
                int w=GameUtil.stringWidth(lines[j]);
                if(w>lineWidth) lineWidth=w;
            }
            textWidth=lineWidth+(overflowed?5:0);
        } else
            textWidth=width;

        if((options&4)!=0) {
            viewHeight=contentHeight;      // fully expanded content height (not clipped)
            pageSpan=contentHeight;
        } else {
            // Rounds the page down to whole lines; for example a 100-pixel height with 18-pixel
            // lines gives a span of 90.
            pageSpan=(height/lineHeight)*lineHeight;   // one-page span, multiple of lineHeight
            if((options&2)!=0) {
                viewHeight=(contentHeight<=height)?contentHeight:pageSpan;
            } else {
                viewHeight=height;
            }
        }
        if(this.mode==2)
            scrollOffset=-viewHeight;   // entirely below area
        else
            scrollOffset=0;         // manual / page : start at top

        GameUtil.setFontSize(savedFontSize);
    }

    private void clearText() {
        if(lines!=null) {
            // Markers are replaced only when old lines exist; setText runs this before parsing, so
            // new markers never mix with an earlier text's.
            markers=new int[0][];
            lines=null;
        }
    }

    public final void paint(Graphics g,int x,int y) {
        GameUtil.fillRect(g,x,y,textWidth,viewHeight,bgColor);
        int clipx=g.getClipX();
        int clipy=g.getClipY();
        int clipwidth=g.getClipWidth();
        int clipheight=g.getClipHeight();
        g.clipRect(x,y,lineWidth,viewHeight);

        int j,n;
        if(this.mode==2&&scrollOffset<0) {     // auto mode: text still entering from below
            j=0;
            n=-scrollOffset;
        } else {
            j=scrollOffset/lineHeight;
            // A partial line scrolled off the top gives a negative start y, and the clip hides its
            // upper part.
            n=-scrollOffset%lineHeight;
        }
        // bottom
        final int vpH=(this.mode==1)?pageSpan:viewHeight;

        //锁定字体
        int savedFontSize=GameUtil.font.getSize();
        GameUtil.setFontSize(fontSize);

        //寻找默认值
        int curStyle=style;
        int tc=textColor;
        int ths=highlightColor;
        int mTg=markers.length-1;
        // Finds the last tag on a row before the first visible one so the visible text starts in
        // the colours and style in force there.
        for(;mTg>=0;mTg--) {
            if(markers[mTg][0]<j) {
                curStyle=markers[mTg][2];
                tc=markers[mTg][3];
                ths=markers[mTg][4];
                break;
            }
        }

        //开始光标、字体
        mTg++;
        int lStart=0;       //行中起始字符位置
        int m=x,mT;
        for(;j<lines.length&&n<vpH;j++) {
            lStart=0;
            m=x;
            mT=mTg;   //上一个tag起始检测
            // Draws each segment up to the next tag on this row in the current style, then
            // switches to that tag's style for the rest.
            for(;mTg<markers.length;mTg++) {
                if(markers[mTg][0]==j) {
                    String segment=lines[j].substring(lStart,markers[mTg][1]);
                    lStart=markers[mTg][1];
                    mT=mTg;
                    GameUtil.drawText(g,segment,tc,ths,m,y+n,lineWidth,GameUtil.fontHeight,curStyle,textAnchor);
                    m=m+GameUtil.stringWidth(segment);
                    curStyle=markers[mTg][2];
                    tc=markers[mTg][3];
                    ths=markers[mTg][4];
                }
            }
            // Rewinds to the last tag consumed on this row so the next row's scan continues from
            // there.
            mTg=mT;
            GameUtil.drawText(g,lines[j].substring(lStart,lines[j].length()),tc,ths,m,y+n,lineWidth,GameUtil.fontHeight,curStyle,textAnchor);
            n+=lineHeight;
        }
        GameUtil.setFontSize(savedFontSize); // reset
        // reset clip
        g.setClip(clipx,clipy,clipwidth,clipheight);
        if(overflowed) {
            int sx=x+textWidth-5;       // 5px wide box at far right
            int sy=y+5-1;
            int sbh=viewHeight-8;
            int tbh,tby;
            // scroll bar background
            GameUtil.drawBox(g,sx,y,5,5,1,trackColor);
            GameUtil.drawBox(g,sx,y+viewHeight-5,5,5,1,trackColor);
            GameUtil.drawBox(g,sx,sy,5,sbh,1,trackColor);
            // bar thumb
            tbh=((sbh-2)*viewHeight)/contentHeight;
            if(tbh<1) tbh=1;
            // Dividing by contentHeight-viewHeight is only reached when overflowed, where content
            // is taller than the view.
            tby=((sbh-2-tbh)*scrollOffset)/(contentHeight-viewHeight)+1;
            // arrows and thumb
            GameUtil.fillRect(g,sx+2,y+1,1,1,thumbColor);    /* upper */
            GameUtil.fillRect(g,sx+1,y+2,1,1,thumbColor);
            GameUtil.fillRect(g,sx+3,y+2,1,1,thumbColor);
            GameUtil.fillRect(g,sx+2,y+viewHeight-2,1,1,thumbColor); /* lower */
            GameUtil.fillRect(g,sx+1,y+viewHeight-3,1,1,thumbColor);
            GameUtil.fillRect(g,sx+3,y+viewHeight-3,1,1,thumbColor);
            GameUtil.fillRect(g,sx+1,sy+tby,3,tbh,thumbColor); /* middle */
        }
    }

    /** 以指定锚点定位绘制（x,y为锚点坐标）。 */
    public final void paintAt(Graphics g,int x,int y,int width,int height,int anchor) {
        paint(g,GameUtil.anchorX(textWidth,x,width,anchor),
                GameUtil.anchorY(viewHeight,y,height,anchor));
    }

    /**
     * Per-frame processing. Returns true to end the current page/dialog.
     *   mode 0 (manual) : keys and touch scroll by line or page; returns true on page down at the bottom.
     *   mode 1 (page)   : next-page key flips forward; returns true when the last page is read.
     *   mode 2 (auto)   : scrolls scrollStep px/frame; returns true once all content has scrolled past.
     * 无文本返回 true（直接结束）。
     */
    public final boolean updateScroll() {
        if(lines==null||lines.length==0) return true;
        switch(this.mode) {
            case 0: {   // manual
                // touch support
                if(Config.isPressed(0x08000000)) {         // press : remember start
                    dragPointerY=Config.touchY;
                    savedOffset=scrollOffset;
                } else if(Config.wasHeld(0x08000000)) { // drag
                    // Dragging moves the text against the pointer: moving the pointer up by 10
                    // pixels scrolls the content down by 10.
                    scrollOffset=-Config.touchY+dragPointerY+savedOffset;
                }

                // A key press acts once; after more than 5 held frames it repeats every frame.
                // Only the first matching key in this order acts.
                if((holdFrames>5&&Config.wasHeld(keyMasks[0]))
                        ||Config.isPressed(keyMasks[0]))   scrollOffset-=lineHeight;   // 上 (hold)
                else if((holdFrames>5&&Config.wasHeld(keyMasks[1]))
                        ||Config.isPressed(keyMasks[1])) scrollOffset+=lineHeight; // 下 (hold)
                else if((holdFrames>5&&Config.wasHeld(keyMasks[2]))
                        ||Config.isPressed(keyMasks[2]))  scrollOffset-=pageSpan;       // 向上一页 (hold)
                else if((holdFrames>5&&Config.wasHeld(keyMasks[3]))
                        ||Config.isPressed(keyMasks[3]))   { // 向下一页 (hold)
                    // Page down at or past the last full view ends the page instead of scrolling.
                    if(scrollOffset>=contentHeight-viewHeight) return true;
                    scrollOffset+=pageSpan;
                }
                holdFrames=Config.wasHeld(keyMasks[0]|keyMasks[1]|keyMasks[2]|keyMasks[3])
                        ?holdFrames+1:0;
                // The bottom clamp comes first so that content shorter than the view ends at
                // offset 0, not negative.
                if(scrollOffset+viewHeight>contentHeight) scrollOffset=contentHeight-viewHeight;        // clamp bottom
                if(scrollOffset<0) scrollOffset=0;
            }
            break;
            case 1: {    // page : next page, end when last page read
                if(Config.isPressed(keyMasks[3]|0x08000000)) {   // next
                    // Each press advances one page; when no further page starts within the
                    // content, the press ends the text.
                    if(scrollOffset+pageSpan<contentHeight) scrollOffset+=pageSpan;
                    else return true;
                }
            }
            break;
            case 2: {   // auto
                if(!Config.wasHeld(keyMasks[0]|0x08000000))   // up key or touch pauses ; down held scrolls 4x
                    scrollOffset+=Config.wasHeld(keyMasks[1])?4*scrollStep:scrollStep;
                // Resets to the start position below the view so a later run scrolls in from below
                // again.
                if(scrollOffset>=contentHeight) {            // end when scrolled past all content
                    scrollOffset=-viewHeight;
                    return true;
                }
            }
            break;
        }
        return false;
    }

}

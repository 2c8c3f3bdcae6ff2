/*
 * Builds, animates, handles input for and paints one configurable interface panel whose behaviour
 * is chosen by the type byte: text lists, option lists, a unit summary, a horizontal unit
 * carousel, a two-sided combat preview, a stat grid, a progress bar, and containers that hold
 * child menus. A setter such as setCards, setTextArea, layoutLines or setItemsWithSub fills the
 * rows and measures the panel, and setPosition places it. Each tick, onTick runs handleInput,
 * which moves the cursor, slides the panel toward its target and passes commands to the shared
 * static battleScreen; paint redraws only when the dirty flag is set. Containers (types 15 and 16)
 * forward both input and painting to their children. The static battleScreen must be assigned
 * before any constructor runs, because the constructor reads it.
 */
package dorvaTor;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu extends Screen {
   /**
    * Shared context that every instance reads for sprites, view sizes, labels and command
    * dispatch. It is static, so all menus talk to the same screen.
    */
   public static BattleScreen battleScreen;
   public Screen parent;
   private Sprite prefixIcon;
   private Sprite[] icons;
   public Sprite headIcon;
   private Sprite selectedIcon;
   public boolean showSelector = true;
   public Sprite labelIcon;
   public Menu backMenu;
   /**
    * Soft key flags, index 0 and index 1. onUpdate turns them into the command labels. handleInput
    * accepts a confirm only when index 0 is set and a back press only when index 1 is set.
    * setParent sets index 1 whenever a parent is given.
    */
   private boolean[] softKeyEnabled = new boolean[]{false, false};
   public GameCanvas currentCard;
   public GameCanvas header;
   public boolean twoLine = false;
   private String[] values;
   public Vector items;
   /**
    * Row whose text gets the equip sprite drawn after it in the left-aligned list branch. The
    * default -1 matches no row, so no marker is drawn.
    */
   public byte equippedIndex = -1;
   public boolean showCaret = true;
   public int[] colors;
   public GameCanvas[] cards;
   private Sprite[] lineIcons;
   public boolean sliding;
   /**
    * Both gradient fields are passed to paintFrame as bands and divisor. Their value -1 selects
    * its defaults of 12 bands and divisor 4, and 0 turns the fill and edge tiles off.
    */
   public int gradientBands = -1;
   public int gradientDivisor = -1;
   public boolean drawFrame;
   public static int textColor;
   public static int shadowColor;
   public static int fillColor;
   /**
    * Vertical inset of card icons in the type 3 carousel, also used to place its cursor row.
    */
   private static int frameY;
   /**
    * The assignment inside the initializer sets frameY as a side effect: frameY is 2 when
    * playHeight exceeds 143, else 1, and layoutPadding is frameY doubled plus one. Example:
    * playHeight 160 gives frameY 2 and layoutPadding 5; playHeight 128 gives 1 and 3.
    */
   private static int layoutPadding = ((frameY = MainCanvas.playHeight > 143 ? 2 : 1) << 1) + 1;
   /**
    * 0 slides toward targetX/targetY each tick, 1 turns into 3 on the next tick, 2 is the resting
    * state that accepts keys, and 3 skips both input and painting.
    */
   public byte state;
   private short blinkPeriod;
   /**
    * blinkCounter counts ticks up to blinkPeriod. Each time it gets there, blinkPhase flips
    * between 0 and 2, which gives the two-pixel bob used by selectors, arrows and markers.
    */
   private int blinkCounter;
   private int blinkPhase;
   public boolean animating;
   public boolean interactive = true;
   public boolean showHighlight = true;
   public boolean cyclic;
   public boolean showBackground;
   public String[] lines;
   public int drawX;
   public int drawY;
   public int targetX;
   public int targetY;
   public int width;
   public int height;
   public int restoreHeight;
   /**
    * Row pitch for the list types. For the type 3 carousel it is instead the horizontal width of
    * one card slot.
    */
   private int lineHeight;
   private Font font;
   public int cursor;
   public int markedIndex;
   public int count;
   /**
    * Rows actually drawn, capped at the number of lines. pageSize keeps the uncapped number of
    * rows that fit, which type 11 paging and recalcScroll use.
    */
   private int visibleCount;
   public int pageSize;
   /**
    * Index of the first visible row, or of the first visible slot in the carousel.
    */
   public int scrollOffset;
   private int scrollPos;
   public byte type;
   private byte style;
   private boolean dirty;
   public boolean repaintPending;
   public boolean forceRedraw;
   /**
    * leading is the gap between line height and font baseline, and halfLeading is half of it, used
    * as the top inset of text inside a row. textOffset shifts rows vertically in lists and
    * horizontally in the carousel.
    */
   private int leading;
   private int textOffset;
   private int halfLeading;
   public int textLeft;
   /**
    * Pixel offset added to row positions while a scroll animates. It is positive after scrolling
    * forward and negative after scrolling back, and handleInput brings it to 0. Keys and pointer
    * hits on rows are ignored until it reaches 0.
    */
   public int scrollVelocity;
   private String[] subLines;
   /**
    * -1 means no countdown. Any other value drops by 50 per tick, and once it is no longer
    * positive the canvas switches to the parent scene.
    */
   public int timer;
   private int frameCounter;
   /**
    * Blend weight out of 5, shared by every menu. handleInput raises it while a type 10 panel runs
    * a timer between 1 and 250 and lowers it toward 0 otherwise, so text and gradients shift
    * together on all panels.
    */
   public static int shade = 4;
   /**
    * Set when more rows exist than fit. It reserves the arrow column's width and turns on the
    * scroll bar or arrows.
    */
   private boolean overflow;
   public Vector subs;
   public int selectedChild;
   public boolean enabled;
   public boolean locked;
   /**
    * Column paging for type 15 containers: columnHeights holds the height of each of up to five
    * pages, columns counts the pages that were cut short, and currentColumn is the page on screen.
    */
   private int currentColumn;
   public int columns;
   private int[] columnHeights;
   public int maxHeight;
   public int labelX;
   public int progressCur;
   public int progressExtra;
   public int progressValue;
   private Vector effects;
   private boolean iconOnLeft = true;
   /**
    * Icon cell size taken from Item2 when the menu is created. It sets the row height and text
    * indent when setCards gets icons.
    */
   public int iconWidth = Item2.cellWidth;
   public int iconHeight = Item2.cellHeight;
   /**
    * Bits 1, 2, 4 and 8 cover top, bottom, left and right. A clear bit adds the margin or padding
    * on that side and makes paintFrame tile that edge; a set bit removes both.
    */
   private int borderFlags;
   /**
    * Bits 4, 8, 1 and 2 cover top-left, top-right, bottom-left and bottom-right. A clear bit draws
    * that corner piece, so 15 draws none.
    */
   private int cornerFlags;
   public boolean showEdgeMarks = true;
   public boolean finishOnBack;
   public int alignMode;
   /**
    * padding is the horizontal inset and margin the vertical inset applied wherever a border bit
    * is clear.
    */
   public static byte padding = 8;
   public static byte margin = 6;

   /**
    * The static colours are reset on every construction, which affects all existing menus too. The
    * type then chooses the initial size: containers 15 and 16 get a paging height, type 3 builds
    * its carousel, types 2 and 5 get a fixed summary height, and types 0 and 11 enable both soft
    * keys.
    */
   public Menu(byte type, int borderFlags, int cornerFlags) {
      textColor = MainCanvas.colorWhite;
      shadowColor = MainCanvas.colorFrame;
      fillColor = MainCanvas.colorFrame;
      this.state = 2;
      this.blinkPeriod = 3;
      this.font = MainCanvas.baseFont;
      this.dirty = false;
      this.repaintPending = false;
      this.timer = -1;
      this.animating = true;
      this.overflow = false;
      this.drawFrame = true;
      this.selectedChild = -1;
      this.labelX = -1;
      this.type = type;
      this.borderFlags = borderFlags;
      this.cornerFlags = cornerFlags;
      // Without a corner sprite set, all four corner bits are set so paintFrame never reaches the
      // null cornerSet.
      if(battleScreen.cornerSet == null) {
         this.cornerFlags = 15;
      }

      if(type != 15 && type != 16) {
         if(type != 0 && type != 11) {
            if(type == 3) {
               this.leading = MainCanvas.baseLineHeight - MainCanvas.baseFontBaseline;
               this.width = battleScreen.viewWidth;
               // The carousel holds every unit returned by findUnits, and count becomes their
               // number. It needs at least one unit and room for one slot, because the divisions
               // by visibleCount below would otherwise throw ArithmeticException.
               this.cards = battleScreen.findUnits(-1, -1, (byte)0);
               this.height = BattleScreen.buttonWidth + 2 * layoutPadding;
               this.markedIndex = -1;
               if((borderFlags & 2) == 0) {
                  this.height += 5;
               }

               this.count = this.cards.length;
               // Width left for slots after the two side arrows and any side padding. Example:
               // width 176 with 8-pixel arrows gives 160, and with both side bits clear it drops
               // to 144.
               int available = this.width - (battleScreen.sideArrowSet.cellWidth << 1);
               if((borderFlags & 4) == 0) {
                  available -= padding;
               }

               if((borderFlags & 8) == 0) {
                  available -= padding;
               }

               // One slot is a button, a finger sprite and 4 pixels. Example: 24 + 10 + 4 = 38
               // fits three times into 144, so visibleCount is 3, lineHeight 48 and textOffset 0.
               // With 146 pixels the spare 2 pixels give textOffset 1, centring the slots.
               this.visibleCount = available / (BattleScreen.buttonWidth + battleScreen.fingerSprite.width + 4);
               if(this.visibleCount > this.count) {
                  this.visibleCount = this.count;
               }

               this.lineHeight = available / this.visibleCount;
               this.textOffset = (available - this.lineHeight * this.visibleCount) / 2;
               this.state = 2;
            } else if(type != 2 && type != 5) {
               if(type == 30) {
                  this.lineHeight = MainCanvas.charHeight((byte)0);
                  // The box fits two margins, a 6-pixel bar with a 1-pixel gap, one text line and
                  // 2 spare pixels. The width fits the 102-pixel bar that type 30 painting draws
                  // plus side padding.
                  this.height = (margin << 1) + 6 + 1 + this.lineHeight + 2;
                  this.width = (padding << 1) + 100 + 2;
               } else if(type == 12) {
                  this.height = screenHeight;
                  this.width = battleScreen.viewWidth;
                  this.softKeyEnabled[0] = true;
               } else if(type != 7 && type == 8) {
                  this.blinkPeriod = 8;
                  this.softKeyEnabled[0] = true;
               }
            } else {
               // The summary panel does not blink. Its height fits one text line plus 26 pixels
               // for the two icon rows that the type 2 and 5 painting draws, and is raised to the
               // label icon's height if that is taller.
               this.animating = false;
               int labelHeight = 0;
               if(this.labelIcon != null) {
                  labelHeight = this.labelIcon.height;
               }

               this.height = margin + 26 + MainCanvas.baseLineHeight;
               if(this.height < labelHeight) {
                  this.height = labelHeight;
               }

               this.width = battleScreen.viewWidth;
            }
         } else {
            this.softKeyEnabled[0] = true;
            this.softKeyEnabled[1] = true;
         }
      } else {
         // Containers may use the view height minus the button bar. addChild copies this into each
         // page of columnHeights.
         this.maxHeight = battleScreen.viewHeight;
         if(battleScreen.buttonsSet != null) {
            this.maxHeight -= battleScreen.buttonsSet.cellHeight;
         }

         this.animating = true;
      }

      // Forces the first paint to draw even if no input arrives.
      this.dirty = true;
   }

   /**
    * Sets the unit shown by the summary and stat panels and collects one group icon for each set
    * bit of race.group. The bit order 1, 2, 4, 16, 8, 32 maps to frames 0, 1, 3, 4, 2, 5. Example:
    * group 5 (bits 1 and 4) yields frames 0 and 3 in that order.
    */
   public final void setCard(GameCanvas card) {
      this.currentCard = card;
      Vector list = new Vector();
      if((card.race.group & 1) != 0) {
         list.addElement(battleScreen.iconSet2.frames[0]);
      }

      if((card.race.group & 2) != 0) {
         list.addElement(battleScreen.iconSet2.frames[1]);
      }

      if((card.race.group & 4) != 0) {
         list.addElement(battleScreen.iconSet2.frames[3]);
      }

      if((card.race.group & 16) != 0) {
         list.addElement(battleScreen.iconSet2.frames[4]);
      }

      if((card.race.group & 8) != 0) {
         list.addElement(battleScreen.iconSet2.frames[2]);
      }

      if((card.race.group & 32) != 0) {
         list.addElement(battleScreen.iconSet2.frames[5]);
      }

      // When no bit is set, icons keeps whatever array it held before instead of being cleared.
      if(list.size() > 0) {
         this.icons = new Sprite[list.size()];
         list.copyInto(this.icons);
      }

   }

   /**
    * Adds a child to a container and records where its column page breaks. Children must be added
    * in top-to-bottom order of targetY, because each break is cut at the first child that crosses
    * the current page end.
    */
   public final void addChild(Menu child, int x, int y, int anchor) {
      if(this.subs == null) {
         this.subs = new Vector();
      }

      // Five pages are set up lazily. The first is maxHeight tall, and later pages lose the button
      // bar height when a button sprite set exists.
      if(this.columnHeights == null) {
         this.columnHeights = new int[5];

         for(int column = 0; column < 5; ++column) {
            this.columnHeights[column] = this.maxHeight;
            if(column > 0 && battleScreen.buttonsSet != null) {
               this.columnHeights[column] -= battleScreen.buttonsSet.cellHeight;
            }
         }
      }

      // Positions the child first, because the column search needs its final targetY and height.
      child.setPosition(x, y, anchor);
      int offset = child.targetY;
      int column = 0;

      // Subtracts each full page from the child's offset until the offset falls inside one.
      // Example: pages [200, 176], child at y 190 with height 20 lands in page 0, and 190 + 20
      // exceeds 200, so page 0 is cut to 190 and columns becomes 1. The child now starts page 1,
      // because 190 is no longer below 190.
      while(column < 5) {
         if(offset >= this.columnHeights[column]) {
            offset -= this.columnHeights[column];
            ++column;
            continue;
         }

         // a child crossing the column end shortens that column
         if(offset + child.height > this.columnHeights[column]) {
            this.columnHeights[column] = offset;
            if(column + 1 > this.columns) {
               this.columns = column + 1;
            }
         }
         break;
      }

      // Child soft keys are cleared so the container's labels come only from itself and from flags
      // set later with setSoftKey; onUpdate ORs both together.
      child.softKeyEnabled[0] = false;
      child.softKeyEnabled[1] = false;
      this.subs.addElement(child);
   }

   /**
    * Turns an anchor point into a top-left corner using the LCDUI anchor bits, with HCENTER taking
    * priority over RIGHT and VCENTER over BOTTOM. width and height must already be final. Example:
    * x 88, width 100, HCENTER gives targetX 38.
    */
   public final void setPosition(int x, int y, int anchor) {
      this.targetX = x;
      this.targetY = y;
      if((anchor & Graphics.HCENTER) != 0) {
         this.targetX -= this.width >> 1;
      } else if((anchor & Graphics.RIGHT) != 0) {
         this.targetX -= this.width;
      }

      if((anchor & Graphics.VCENTER) != 0) {
         this.targetY -= this.height >> 1;
      } else if((anchor & Graphics.BOTTOM) != 0) {
         this.targetY -= this.height;
      }

      // Snapping the draw position to the target means no slide. A slide happens only when a
      // caller moves drawX or drawY away afterwards and sets state 0.
      this.drawX = this.targetX;
      this.drawY = this.targetY;
   }

   /**
    * Turns a text into a type 7 message box. Its rows start at x 2, and an optional icon is drawn
    * beside the frame on the chosen side.
    */
   public final void setMessage(String text, int w, int h, byte iconId, boolean iconOnLeft) {
      this.labelX = 2;
      this.iconOnLeft = iconOnLeft;
      if(iconId != -1) {
         this.labelIcon = battleScreen.getIcon(iconId);
      }

      // Wraps to the width minus the current textLeft and 2 pixels, before layoutLines can change
      // textLeft.
      this.lines = Screen.wrapText(text, w - this.textLeft - 2, MainCanvas.baseFont);
      this.layoutLines(null, this.lines, w, h, MainCanvas.baseLineHeight, (byte)0);
      // layoutLines may have reported overflow, but it is cleared so the message shows no scroll
      // bar. handleInput still lets type 7 page through the extra lines with the forward key and
      // then dispatch.
      this.overflow = false;
      this.type = 7;
   }

   /**
    * Lays out wrapped text under a wrapped title. prefixIcon is replaced only when a non-null icon
    * is given, so an earlier one stays.
    */
   public final void setLabeled(Sprite icon, String title, String text, int w, int h, byte align) {
      if(icon != null) {
         this.prefixIcon = icon;
      }

      int textWidth = w - this.textLeft;
      if((this.borderFlags & 4) == 0) {
         textWidth -= padding;
      }

      if((this.borderFlags & 8) == 0) {
         textWidth -= padding;
      }

      this.lines = Screen.wrapText(text, textWidth, MainCanvas.baseFont);
      this.layoutLines(title, this.lines, w, h, MainCanvas.baseLineHeight, align);
      // layoutLines resets overflow on each call. If the first wrap did not fit, the text is
      // wrapped again, narrower by the arrow width, so no line runs under the scroll bar. The
      // second layout then reports overflow for the narrower wrap.
      if(this.overflow) {
         this.lines = Screen.wrapText(text, textWidth - battleScreen.arrowSet.cellWidth, MainCanvas.baseFont);
         this.layoutLines(title, this.lines, w, h, MainCanvas.baseLineHeight, align);
      }

   }

   public final void setTitled(String title, String text, int w, int h) {
      // Align 3 reaches the centring branch of layoutLines, so the text block sits vertically
      // centred in a fixed height.
      this.setLabeled(null, title, text, w, h, (byte)3);
   }

   /**
    * Builds a type 1 list of fixed 17-pixel rows. The bitmapValues argument is stored in twoLine,
    * which type 1 painting reads to draw values in the bitmap font.
    */
   public final void setItems(String[] lines, Sprite[] lineIcons, String[] values, boolean bitmapValues, int w, int h) {
      this.lines = lines;
      this.lineIcons = lineIcons;
      this.twoLine = true;
      this.values = values;
      this.layoutLines(null, this.lines, w, h, 17, (byte)2);
      if(this.overflow) {
         this.layoutLines(null, this.lines, w, h, 17, (byte)2);
      }

      // The 4-pixel leading is set after layout, so it replaces the font-based leading that
      // layoutLines computed.
      this.leading = 4;
      this.halfLeading = this.leading >> 1;
      this.type = 1;
   }

   /**
    * Builds a type 17 stat grid that type 17 painting draws as two rows of up to three entries,
    * with free text lines below.
    */
   public final void setItemsWithSub(String[] lines, Sprite[] lineIcons, String[] values, boolean twoLine, String[] subLines, int minHeight) {
      this.animating = true;
      this.lines = lines;
      this.lineIcons = lineIcons;
      this.values = values;
      this.twoLine = twoLine;
      this.subLines = subLines;
      this.lineHeight = MainCanvas.baseLineHeight;
      // Rows are at least 13 pixels, matching the 6-pixel vertical centre that the grid painting
      // uses for bitmap values and markers.
      if(this.lineHeight < 13) {
         this.lineHeight = 13;
      }

      // Two rows plus the vertical margins of clear border bits, raised to minHeight. Example:
      // baseLineHeight 11 becomes 13, giving 26 plus 12 for margins, so 38 unless minHeight is
      // larger.
      this.height = this.lineHeight << 1;
      this.leading = MainCanvas.baseLineHeight - MainCanvas.baseFontBaseline;
      this.halfLeading = this.leading / 2;
      if((this.borderFlags & 1) == 0) {
         this.height += margin;
      }

      if((this.borderFlags & 2) == 0) {
         this.height += margin;
      }

      if(this.height < minHeight) {
         this.height = minHeight;
      }

      this.width = battleScreen.viewWidth;
      this.type = 17;
      this.state = 2;
   }

   /**
    * Reuses the stat grid with no entries, so type 17 painting draws only the free text lines.
    */
   public final void setTextLines(String[] subLines, int minHeight) {
      this.setItemsWithSub(null, null, null, false, subLines, minHeight);
   }

   /**
    * Central list measurement. It stores the rows, resets cursor and scrolling, wraps the title
    * into subLines, and works out how many rows fit and where they start. A positive h is a fixed
    * height; h of 0 or less fits against the view height, and a negative h also shrinks the height
    * to the content.
    */
   private void layoutLines(String title, String[] text, int w, int h, int lineHeight, byte align) {
      this.animating = false;
      this.width = w;
      this.height = h;
      this.count = text.length;
      this.cursor = 0;
      this.scrollOffset = 0;
      this.scrollVelocity = 0;
      this.overflow = false;
      // Text width subtracts the textLeft in effect before the call. When a prefix icon exists,
      // textLeft then becomes the icon's width.
      int textWidth = w - this.textLeft - (padding << 1);
      if(this.prefixIcon != null) {
         textWidth -= this.prefixIcon.width;
         this.textLeft = this.prefixIcon.width;
      }

      if(title != null) {
         this.subLines = Screen.wrapText(title, textWidth, MainCanvas.baseFont);
      }

      this.lines = text;
      this.lineHeight = lineHeight;
      this.leading = MainCanvas.baseLineHeight - MainCanvas.baseFontBaseline;
      this.halfLeading = this.leading / 2;
      int available;
      if(h <= 0) {
         available = battleScreen.viewHeight;
      } else {
         available = h;
      }

      // Only clear top and bottom border bits take margin from the usable height, matching the
      // insets paintContent applies.
      if((this.borderFlags & 1) == 0) {
         available -= margin;
      }

      if((this.borderFlags & 2) == 0) {
         available -= margin;
      }

      if(title != null) {
         available -= this.subLines.length * this.lineHeight;
      }

      // Two pixels are kept spare. Example: h 100 with both margins of 6 leaves 88, and 14-pixel
      // rows give (88 - 2) / 14 = 6 visible rows; with 10 lines that sets pageSize 6 and overflow
      // true.
      this.visibleCount = (available - 2) / this.lineHeight;
      this.pageSize = this.visibleCount;
      if(this.visibleCount > this.lines.length) {
         this.visibleCount = this.lines.length;
      } else if(this.visibleCount < this.lines.length) {
         this.overflow = true;
      }

      // Shrink-to-fit height: title rows plus visible rows, at least the prefix icon plus leading,
      // plus margins and half a leading at the bottom, capped at the view height.
      if(h < 0) {
         if(this.subLines != null) {
            this.height = this.subLines.length * this.lineHeight;
         }

         this.height += this.visibleCount * this.lineHeight;
         if(this.prefixIcon != null && this.height < this.prefixIcon.height) {
            this.height = this.prefixIcon.height + this.leading;
         }

         if((this.borderFlags & 1) == 0) {
            this.height += margin;
         }

         if((this.borderFlags & 2) == 0) {
            this.height += margin;
            this.height += this.halfLeading;
         }

         if(this.height > battleScreen.viewHeight) {
            this.height = battleScreen.viewHeight;
         }
      } else if(align == 2) {
         if(title != null) {
            this.textOffset = this.subLines.length * this.lineHeight + this.halfLeading;
         } else {
            this.textOffset = this.halfLeading;
         }
      } else {
         this.textOffset = (available - this.visibleCount * this.lineHeight) / 2;
      }

      // Always ends as a type 10 resting panel. Callers that want another type set it afterwards,
      // as setMessage and setCards do.
      this.type = 10;
      this.state = 2;
   }

   /**
    * A plain option list with no icons, no values and a content-sized height.
    */
   public final void setOptions(String[] lines, int x, int y, int minWidth, int maxHeight, int anchor, int align, Sprite selector) {
      this.setCards(lines, null, null, false, x, y, minWidth, maxHeight, anchor, align, selector, false);
   }

   /**
    * Builds a type 11 selectable list sized to its widest line and value, then positions it. It
    * does nothing at all while GameCanvas reports a battle.
    */
   public final void setCards(String[] lines, Sprite[] icons, String[] values, boolean bitmapValues, int x, int y, int minWidth, int maxHeight, int anchor, int align, Sprite selector, boolean fixedHeight) {
      if(GameCanvas.isInBattle()) {
         return;
      }

      this.lines = lines;
      this.values = values;
      this.icons = icons;
      this.count = this.lines.length;
      this.twoLine = bitmapValues;
      this.leading = MainCanvas.baseLineHeight - MainCanvas.baseFontBaseline;
      this.lineHeight = MainCanvas.baseLineHeight;
      // Rows grow to the icon height plus 2 when icons are taller than a text line.
      if(this.icons != null && this.iconHeight > this.lineHeight) {
         this.lineHeight = this.iconHeight + 2;
      }

      int textWidth = maxTextWidth(this.lines, false);
      if(values != null) {
         textWidth += maxTextWidth(values, bitmapValues);
      }

      this.width = textWidth + 4 + (padding << 1);
      if(selector != null) {
         this.selectedIcon = selector;
         this.width = textWidth + 4 + (selector.width << 1);
         this.labelX = selector.width;
      }

      if(this.icons != null) {
         if(selector == null) {
            this.width = textWidth + 4 + (this.iconWidth << 1);
            this.labelX = this.iconWidth;
         } else {
            this.width += this.iconWidth;
            this.labelX += this.iconWidth;
         }
      }

      // The width is capped at the screen. A narrower box is widened to minWidth, and align 4
      // centres the text: in the example above, minWidth 120 gives labelX (120 - 80) / 2 = 20.
      // Align 0 keeps the left inset.
      if(this.width > screenWidth) {
         this.width = screenWidth;
      } else if(this.width < minWidth) {
         if(align == 4) {
            this.labelX = (minWidth - this.width) / 2;
         } else if(align == 0) {
            this.labelX = padding;
            if(selector != null) {
               this.labelX = selector.width;
            }

            if(this.icons != null) {
               if(selector == null) {
                  this.labelX = this.iconWidth;
               } else {
                  this.labelX = this.iconWidth + selector.width;
               }
            }
         }

         this.width = minWidth;
      }

      // A fixed height uses maxHeight with rows from the top. Otherwise the height is the rows
      // plus leading and two margins, capped by any positive maxHeight, and the rows are centred.
      if(fixedHeight) {
         this.height = maxHeight;
         this.layoutLines(null, this.lines, this.width, this.height, this.lineHeight, (byte)2);
      } else {
         this.height = this.lineHeight * this.lines.length + this.leading + (margin << 1);
         if(this.height > maxHeight && maxHeight > 0) {
            this.height = maxHeight;
         }

         this.layoutLines(null, this.lines, this.width, this.height, this.lineHeight, (byte)3);
      }

      // When the list scrolls and the screen allows, the box widens by one arrow so the scroll bar
      // does not cover text.
      if(this.width < screenWidth && this.overflow) {
         this.width += battleScreen.arrowSet.cellWidth;
      }

      this.type = 11;
      // Positioning comes last because setPosition needs the final width and height.
      this.setPosition(x, y, anchor);
   }

   public final void setTextPanel(String[] lines, int minWidth, int h) {
      this.setTextArea(lines, minWidth, h, null, (byte)0);
   }

   /**
    * Builds a type 14 value selector. Style 0 shows the current line between two side arrows; any
    * other style shows items side by side. A selector sprite turns on blinking for its bob.
    */
   public final void setTextArea(String[] lines, int minWidth, int h, Sprite selector, byte style) {
      this.lines = lines;
      this.count = this.lines.length;
      this.cursor = 0;
      this.style = style;
      this.enabled = true;
      this.animating = false;
      this.height = h;
      if(selector != null) {
         this.selectedIcon = selector;
         this.animating = true;
      }

      // The widest line plus 16 pixels, plus both side arrows for style 0, and never narrower than
      // minWidth.
      this.width = maxTextWidth(this.lines, false) + 16;
      if(style == 0) {
         this.width += battleScreen.sideArrowSet.cellWidth << 1;
      }

      if(this.width < minWidth) {
         this.width = minWidth;
      }

      this.lineHeight = MainCanvas.baseLineHeight;
      // A negative height becomes one text line, or the arrow height if that is taller, plus the
      // margins of clear border bits.
      if(this.height < 0) {
         this.height = this.lineHeight;
         if(battleScreen.sideArrowSet.cellHeight > this.height) {
            this.height = battleScreen.sideArrowSet.cellHeight;
         }

         if((this.borderFlags & 1) == 0) {
            this.height += margin;
         }

         if((this.borderFlags & 2) == 0) {
            this.height += margin;
         }
      }

      this.type = 14;
      this.state = 2;
   }

   /**
    * Fills the fields that the type 31 tick and paint branches read, without changing type. The
    * height is two margins plus five 17-pixel rows, one row less when twoLine hides the turn
    * header. A cursor of -1 means no entry is being revealed, and a frameCounter of 4 makes the
    * first reveal come after four ticks instead of eight.
    */
   public final void setChoices(String[] lines, Sprite[] lineIcons, String[] values, String[] subLines, boolean twoLine) {
      this.width = 130;
      if(this.width > battleScreen.viewWidth) {
         this.width = battleScreen.viewWidth;
      }

      this.leading = 4;
      this.halfLeading = this.leading >> 1;
      this.lineHeight = 13 + this.leading;
      this.height = (margin << 1) + this.lineHeight * 5;
      if(twoLine) {
         this.height -= this.lineHeight;
      }

      this.lines = lines;
      this.lineIcons = lineIcons;
      this.values = values;
      this.subLines = subLines;
      this.twoLine = twoLine;
      this.frameCounter = 4;
      this.cursor = -1;
      this.effects = new Vector();
   }

   /**
    * Called when the panel becomes current. It marks itself dirty, asks for a full background
    * repaint unless a pointer event is pending, lets battleScreen react, refreshes any back menu,
    * and then re-enters its children.
    */
   public final void onEnter() {
      this.dirty = true;
      if(!MainCanvas.pointerPending) {
         this.repaintPending = true;
      }

      if(battleScreen != null) {
         battleScreen.onEnter();
      }

      if(!MainCanvas.pointerPending && this.backMenu != null) {
         this.backMenu.dirty = true;
         this.backMenu.propagateDirty(true);
      }

      this.propagateDirty(false);
   }

   /**
    * Only containers have children to visit. With markOnly set, children are just marked dirty;
    * otherwise each child runs onEnter. Each child's repaintPending is then cleared, so a child
    * never repaints the whole background.
    */
   private final void propagateDirty(boolean markOnly) {
      if(this.type == 15 || this.type == 16) {
         for(int index = 0; index < this.subs.size(); ++index) {
            Menu child = (Menu)this.subs.elementAt(index);
            if(markOnly) {
               child.dirty = true;
            } else {
               child.onEnter();
            }

            child.repaintPending = false;
         }
      }

      if(this.backMenu != null) {
         this.backMenu.dirty = true;
      }

   }

   /**
    * Rebuilds the soft key labels. A container shows a key when it or any child has that key
    * enabled.
    */
   public final void onUpdate() {
      Screen.canvas.clearCommands();
      boolean leftKey = this.softKeyEnabled[0];
      boolean rightKey = this.softKeyEnabled[1];
      if(this.type == 15 || this.type == 16) {
         for(int index = 0; index < this.subs.size(); ++index) {
            Menu child = (Menu)this.subs.elementAt(index);
            if(child.softKeyEnabled[0]) {
               leftKey = true;
            }

            if(child.softKeyEnabled[1]) {
               rightKey = true;
            }
         }
      }

      String leftLabel = leftKey ? Screen.getString(3) : null;
      String rightLabel = rightKey ? Screen.getString(4) : null;
      Screen.canvas.setCommands(leftLabel, rightLabel);
   }

   public final void setSoftKey(byte key, boolean enabled) {
      this.softKeyEnabled[key] = enabled;
   }

   public final void setParent(Screen parent) {
      this.parent = parent;
      this.softKeyEnabled[1] = parent != null;
   }

   /**
    * Steps from selectedChild by step and wraps until it finds an enabled child. Example: four
    * children, selected 3, step 1 gives 4, which wraps to 0, or to 1 if child 0 is disabled.
    * Running past the end with no selection (start below 0) returns -1. At least one child must be
    * enabled, or the loop never ends. It returns 0 during a battle.
    */
   private int nextEnabledChild(int step) {
      if(GameCanvas.isInBattle()) {
         return 0;
      }

      int start;
      int index = start = this.selectedChild;
      int size = this.subs.size();

      do {
         if((index += step) < 0) {
            index = size - 1;
         } else if(index >= size) {
            if(start < 0) {
               return -1;
            }

            index = 0;
         }
      } while(!((Menu)this.subs.elementAt(index)).enabled);

      return index;
   }

   /**
    * Finds the page that holds the child's targetY by the same subtraction as addChild. It
    * re-enters the container, which forces a repaint, when that page differs from currentColumn,
    * and records the new page. A child past all five pages changes nothing.
    */
   public void scrollToColumn(Menu child) {
      if(GameCanvas.isInBattle()) {
         return;
      }

      int offset = child.targetY;
      int column = 0;

      while(column < 5) {
         if(offset >= this.columnHeights[column]) {
            offset -= this.columnHeights[column];
            ++column;
            continue;
         }

         if(this.currentColumn != column) {
            this.onEnter();
            this.currentColumn = column;
            return;
         }
         break;
      }

   }

   /**
    * Cyclic lists add one trailing empty slot, put the cursor on it and show the last page;
    * painting skips that slot. Example: 7 lines with pageSize 5 give count 8, cursor 7 and
    * scrollOffset 3. Non-cyclic lists return to the top.
    */
   public final void recalcScroll() {
      if(this.cyclic) {
         this.count = this.lines.length + 1;
         this.cursor = this.count - 1;
         this.scrollOffset = this.count - this.pageSize;
         if(this.scrollOffset < 0) {
            this.scrollOffset = 0;
         }
      } else {
         this.count = this.lines.length;
         this.cursor = 0;
         this.scrollOffset = 0;
      }

      this.overflow = false;
      if(this.count > this.pageSize) {
         this.overflow = true;
      }

      this.dirty = true;
   }

   public final void onTick() {
      this.handleInput(true);
   }

   /**
    * One tick of behaviour. It fades the shared shade, advances the blink, then, when active and
    * resting, reads keys for the panel's type, handles the back key, and finally advances the
    * slide state. Hidden panels (state 3) do nothing.
    */
   private void handleInput(boolean active) {
      if(this.state == 3) {
         return;
      }

      if(this.type == 10 && this.timer > 0 && this.timer <= 250) {
         ++shade;
         this.dirty = true;
      } else if(shade > 0) {
         --shade;
         this.dirty = true;
      }

      // Non-interactive panels still take part in the shade fade but skip blinking, keys and
      // sliding.
      if(!this.interactive) {
         return;
      }

      if(this.animating && ++this.blinkCounter >= this.blinkPeriod) {
         if(this.blinkPhase == 0) {
            this.blinkPhase = 2;
         } else {
            this.blinkPhase = 0;
         }

         this.blinkCounter = 0;
         this.dirty = true;
      }

      if(this.type == 9) {
         if(this.scrollPos < 0) {
            this.scrollPos = 0;
         }

         this.dirty = true;
      }

      // Only an active panel in state 2 reads keys. A container passes each child its own active
      // flag.
      if(active && this.state == 2) {
         // While battleScreen is in mode 20, each active tick takes 50 from credits above 50.
         // Example: 120 becomes 70, then 20, and then stays.
         if(battleScreen.mode == 20 && battleScreen.credits > 50L) {
            battleScreen.credits -= 50L;
         }

         boolean confirmed = false;
         // A confirm needs soft key 0 and a tap of code 1024 or 16. clearInput stops the same
         // press from being seen again in this tick.
         if(this.softKeyEnabled[0] && (Screen.canvas.consumeTapped(1024) || Screen.canvas.consumeTapped(16))) {
            confirmed = true;
            Screen.canvas.clearInput();
         }

         if(this.type != 15 && this.type != 16) {
            if(this.type != 13 && this.type != 14) {
               if(this.type == 3) {
                  // Carousel scroll offsets halve each tick and drop to 0 below 2. Example: 48
                  // becomes 24, 12, 6, 3, 2, 1 and then 0.
                  if(this.scrollVelocity != 0) {
                     if(Math.abs(this.scrollVelocity) < 2) {
                        this.scrollVelocity = 0;
                     } else {
                        this.scrollVelocity -= this.scrollVelocity / 2;
                     }

                     this.dirty = true;
                  }

                  if(confirmed) {
                     battleScreen.handleCommand(this, this.cursor, null, (byte)0);
                     return;
                  }

                  if(Screen.canvas.consumeTapped(4)) {
                     // After the window has wrapped past the end, the cursor can sit below
                     // scrollOffset, so count is added first to compare positions without the
                     // wrap. Example: count 5, scrollOffset 0, cursor 0: the cursor goes to -1, is
                     // wrapped to 4, the window jumps to 4 and slides in from the left.
                     if(this.cursor < this.scrollOffset) {
                        this.cursor += this.count;
                     }

                     --this.cursor;
                     if(this.cursor < this.scrollOffset) {
                        if(this.cursor < 0) {
                           this.cursor += this.count;
                        }

                        this.scrollOffset = this.cursor;
                        this.scrollVelocity = -this.lineHeight;
                     }

                     this.cursor %= this.count;
                     battleScreen.handleCommand(this, this.cursor, null, (byte)2);
                     this.dirty = true;
                     return;
                  }

                  // Example: count 5, visibleCount 3, scrollOffset 0, cursor 2: the cursor becomes
                  // 3, which is past the window, so scrollOffset becomes 1 and the cards slide by
                  // one slot. Both moves report the new cursor to battleScreen with event 2 or 3.
                  if(Screen.canvas.consumeTapped(8)) {
                     if(this.cursor < this.scrollOffset) {
                        this.cursor += this.count;
                     }

                     ++this.cursor;
                     if(this.cursor >= this.scrollOffset + this.visibleCount) {
                        this.scrollVelocity = this.lineHeight;
                        this.scrollOffset = (this.scrollOffset + 1) % this.count;
                     }

                     this.cursor %= this.count;
                     battleScreen.handleCommand(this, this.cursor, null, (byte)3);
                     this.dirty = true;
                     return;
                  }
               } else if(this.type != 10 && this.type != 1 && this.type != 7 && this.type != 11) {
                  // The combat preview dispatches index 0 on a confirm or on any pointer press.
                  if(this.type == 12) {
                     if(confirmed) {
                        battleScreen.handleCommand(this, 0, null, (byte)0);
                        return;
                     }

                     if(MainCanvas.consumePointer()) {
                        battleScreen.handleCommand(this, 0, null, (byte)0);
                        return;
                     }
                  } else if(this.type == 17) {
                     this.dirty = true;
                  } else if(this.type == 30 || this.type == 31) {
                     this.dirty = true;
                     // Once a countdown has started, it runs down and then leaves for the parent
                     // scene before any other work in the tick.
                     if(this.timer != -1) {
                        if(this.timer > 0) {
                           this.timer -= 50;
                           return;
                        }

                        Screen.canvas.setScene(this.parent);
                        return;
                     }

                     if(this.type == 30) {
                        int goal;
                        int step;
                        // Each step is a quarter of the remaining distance, capped at 10, and
                        // becomes 4 when it rounds to 0 or less. Example: from 40 toward 70 the
                        // value goes 47, 52, 56 and so on; once less than 4 remains, the step of 4
                        // overshoots and is clamped to 70. A 300 timer then keeps the bar up for
                        // six more ticks.
                        if((step = ((goal = this.progressCur + this.progressExtra) - this.progressValue) / 4) <= 0) {
                           step = 4;
                        } else if(step > 10) {
                           step = 10;
                        }

                        this.progressValue += step;
                        if(this.progressValue >= goal) {
                           this.progressValue = goal;
                           this.timer = 300;
                        }
                     } else if(this.type == 31) {
                        // Every eight ticks, the first entry with a non-zero value becomes the
                        // cursor and its line is replaced by its subLine. Values must parse as
                        // integers, or parseInt throws NumberFormatException. With no such entry
                        // and no reveal in progress, a 500 timer closes the panel.
                        if(++this.frameCounter == 8) {
                           for(int index = 0; index < this.values.length; ++index) {
                              if(Integer.parseInt(this.values[index]) != 0) {
                                 this.cursor = index;
                                 this.lines[index] = this.subLines[index];
                                 break;
                              }
                           }

                           if(this.cursor == -1) {
                              this.timer = 500;
                           }

                           this.frameCounter = 0;
                        }

                        // Effects that type 31 painting adds are moved on every tick, whether or
                        // not a reveal happens.
                        int size = this.effects.size();

                        for(int index = 0; index < size; ++index) {
                           ((Sprite2)this.effects.elementAt(index)).update();
                        }
                     }
                  }
               } else {
                  if(this.timer != -1) {
                     if(this.timer > 0) {
                        this.timer -= 50;
                     } else {
                        Screen.canvas.setScene(this.parent);
                     }
                  }

                  // The scroll offset shrinks by a third of a row plus one per tick and never
                  // crosses 0. Example: a 14-pixel row moves 14, then 9, then 4, then 0.
                  if(this.scrollVelocity > 0) {
                     this.scrollVelocity -= this.lineHeight / 3 + 1;
                     if(this.scrollVelocity < 0) {
                        this.scrollVelocity = 0;
                     }

                     this.dirty = true;
                  } else if(this.scrollVelocity < 0) {
                     this.scrollVelocity += this.lineHeight / 3 + 1;
                     if(this.scrollVelocity > 0) {
                        this.scrollVelocity = 0;
                     }

                     this.dirty = true;
                  }

                  if(this.scrollVelocity == 0) {
                     // Types 10 and 11 dispatch the cursor row and its text on confirm. An empty
                     // list swallows the confirm without dispatching.
                     if((this.type == 11 || this.type == 10) && confirmed) {
                        if(this.lines.length != 0) {
                           battleScreen.handleCommand(this, this.cursor, this.lines[this.cursor], (byte)0);
                        }

                        return;
                     }

                     // Key code 1 moves the type 11 cursor up and wraps to the last row, showing
                     // the last page. Other list types only scroll the view up while rows are
                     // hidden above.
                     if(this.type != 7 && Screen.canvas.consumeTapped(1)) {
                        if(this.type == 11) {
                           --this.cursor;
                           if(this.cursor < 0) {
                              this.cursor = this.count - 1;
                              this.scrollOffset = this.count - this.pageSize;
                              if(this.scrollOffset < 0) {
                                 this.scrollOffset = 0;
                              }

                              if(this.type == 3) {
                                 this.scrollOffset = this.cursor;
                              }
                           } else if(this.cursor < this.scrollOffset) {
                              this.scrollVelocity = -this.lineHeight;
                              --this.scrollOffset;
                           }

                           battleScreen.handleCommand(this, this.cursor, null, (byte)2);
                           this.dirty = true;
                        } else if(this.scrollOffset > 0) {
                           this.scrollVelocity = -this.lineHeight;
                           --this.scrollOffset;
                           this.dirty = true;
                        }

                        Screen.canvas.clearInput();
                     }

                     // Key code 2 moves the cursor down or scrolls down. A type 7 message also
                     // accepts 2048, 16 or a pointer press; once its last line is visible, it
                     // dispatches index 0. Example: 10 lines, 6 visible, offset 4 leaves nothing
                     // below, so the message is dispatched.
                     if(Screen.canvas.consumeTapped(2) || this.type == 7 && (Screen.canvas.consumeTapped(2048) || MainCanvas.consumePointer() || Screen.canvas.consumeTapped(16))) {
                        if(this.type == 11) {
                           ++this.cursor;
                           // Wrapping to the top resets the window at once instead of sliding.
                           if(this.cursor >= this.count) {
                              this.cursor = 0;
                              this.scrollOffset = 0;
                           } else if(this.cursor >= this.scrollOffset + this.pageSize) {
                              this.scrollVelocity = this.lineHeight;
                              ++this.scrollOffset;
                           }

                           battleScreen.handleCommand(this, this.cursor, null, (byte)3);
                           this.dirty = true;
                        } else if(this.scrollOffset + this.visibleCount < this.lines.length) {
                           this.scrollVelocity = this.lineHeight;
                           ++this.scrollOffset;
                           this.dirty = true;
                        } else if(this.type == 7) {
                           battleScreen.handleCommand(this, 0, null, (byte)0);
                           return;
                        }

                        Screen.canvas.clearInput();
                     }
                  }
               }
            } else if(Screen.canvas.consumeTapped(4)) {
               // Types 13 and 14 cycle horizontally with codes 4 and 8; side arrow taps in
               // paintContent inject these codes. Only type 14 reports each move to battleScreen.
               --this.cursor;
               if(this.cursor < 0) {
                  this.cursor = this.count - 1;
               }

               if(this.type == 14) {
                  battleScreen.handleCommand(this, this.cursor, null, (byte)2);
               }

               this.dirty = true;
            } else if(Screen.canvas.consumeTapped(8)) {
               ++this.cursor;
               if(this.cursor >= this.count) {
                  this.cursor = 0;
               }

               if(this.type == 14) {
                  battleScreen.handleCommand(this, this.cursor, null, (byte)3);
               }

               this.dirty = true;
            } else if(confirmed) {
               battleScreen.handleCommand(this, this.cursor, this.lines[this.cursor], (byte)0);
               return;
            }
         } else {
            // pointer selection of a child entry
            if(!this.locked && this.selectedChild >= 0 && this.type == 15) {
               // Pointer selection only applies while this container is battleScreen.confirmBox.
               // The first type 14 child under the pointer that is not already selected ends the
               // scan; it moves the selection only if that child is enabled.
               if(this.subs != null && this.subs.size() != 0 && battleScreen.confirmBox == this) {
                  for(int index = 0; index < this.subs.size(); ++index) {
                     Menu child;
                     if((child = (Menu)this.subs.elementAt(index)).type == 14 && this.selectedChild != index && MainCanvas.isPointerIn(child.targetX, child.targetY, child.width, child.height)) {
                        if(child.enabled) {
                           ((Menu)this.subs.elementAt(this.selectedChild)).dirty = true;
                           this.selectedChild = index;
                           Menu selected = (Menu)this.subs.elementAt(this.selectedChild);
                           selected.dirty = true;
                           this.scrollToColumn(selected);
                        }
                        break;
                     }
                  }
               }
            }

            if(!this.locked && this.selectedChild >= 0) {
               // Vertical containers (15) move with codes 1 and 2 and wrap both ways. Horizontal
               // ones (16) move with codes 4 and 8 and ignore moving back from the first child.
               if(this.type == 15 && Screen.canvas.consumeTapped(1) || this.type == 16 && Screen.canvas.consumeTapped(4)) {
                  boolean atFirst = this.selectedChild == 0;
                  if(this.type == 15) {
                     Menu previous = (Menu)this.subs.elementAt(this.selectedChild);
                     previous.dirty = true;
                     this.selectedChild = this.nextEnabledChild(-1);
                     Menu next = (Menu)this.subs.elementAt(this.selectedChild);
                     next.dirty = true;
                     this.scrollToColumn(next);
                  } else if(!atFirst) {
                     Menu previous = (Menu)this.subs.elementAt(this.selectedChild);
                     previous.dirty = true;
                     this.selectedChild = this.nextEnabledChild(-1);
                     Menu next = (Menu)this.subs.elementAt(this.selectedChild);
                     next.dirty = true;

                     // Stat grid children are hidden at once so they do not draw over the slide.
                     for(int index = 0; index < this.subs.size(); ++index) {
                        Menu child;
                        if((child = (Menu)this.subs.elementAt(index)).type == 17) {
                           child.sliding = false;
                           child.state = 3;
                        }
                     }

                     // The outgoing child slides from 0 to one width right and is hidden on
                     // arrival because sliding is set. The incoming child starts one width to the
                     // left and slides to 0. Example: width 176 moves the old child from 0 to 176
                     // and the new one from -176 to 0.
                     previous.targetX = previous.width;
                     previous.drawX = previous.targetX - previous.width;
                     previous.state = 0;
                     previous.sliding = true;
                     next.targetX = 0;
                     next.drawX = next.targetX - previous.width;
                     next.state = 0;
                  }
               } else if(this.type == 15 && Screen.canvas.consumeTapped(2) || this.type == 16 && Screen.canvas.consumeTapped(8)) {
                  Menu previous = (Menu)this.subs.elementAt(this.selectedChild);
                  previous.dirty = true;
                  this.selectedChild = this.nextEnabledChild(1);
                  Menu next = (Menu)this.subs.elementAt(this.selectedChild);
                  next.dirty = true;
                  if(this.type == 15) {
                     this.scrollToColumn(next);
                  } else if(previous != next) {
                     for(int index = 0; index < this.subs.size(); ++index) {
                        Menu child;
                        if((child = (Menu)this.subs.elementAt(index)).type == 17) {
                           child.sliding = false;
                           child.state = 3;
                        }
                     }

                     // This mirrors the backward slide: the outgoing child leaves to the left and
                     // the incoming one enters from the right. Nothing slides when the step lands
                     // on the same child.
                     previous.targetX = -previous.width;
                     previous.drawX = previous.targetX + previous.width;
                     previous.state = 0;
                     previous.sliding = true;
                     next.targetX = 0;
                     next.drawX = next.targetX + previous.width;
                     next.state = 0;
                  }
               }
            }

            if(confirmed) {
               // A container confirm passes the selected child index with an empty string.
               battleScreen.handleCommand(this, this.selectedChild, "", (byte)0);
               return;
            }

            // In an unlocked vertical container only the selected child reads keys. Locked
            // containers and horizontal ones let every child read them. All children still run
            // their tick animation.
            for(int index = 0; index < this.subs.size(); ++index) {
               Menu child = (Menu)this.subs.elementAt(index);
               boolean childActive;
               if(!this.locked && this.type != 16) {
                  childActive = index == this.selectedChild;
               } else {
                  childActive = true;
               }

               child.handleInput(childActive);
            }

            this.dirty = true;
         }

         // The back key (2048) needs soft key 1. The key is released and input cleared before
         // switching to the parent, then battleScreen gets event 1 with the cursor row, or -1 when
         // there are no rows.
         if(this.state == 2 && this.softKeyEnabled[1] && Screen.canvas.consumeTapped(2048)) {
            Screen.canvas.onKeyUp(2048);
            Screen.canvas.clearInput();
            if(this.parent != null) {
               Screen.canvas.setScene(this.parent);
            }

            if(this.lines != null && this.lines.length != 0) {
               battleScreen.handleCommand(this, this.cursor, this.lines[this.cursor], (byte)1);
               return;
            }

            battleScreen.handleCommand(this, -1, null, (byte)1);
            return;
         }
      }

      switch(this.state) {
      case 0:
         // Type 13 halves the distance to targetX for two ticks and then snaps.
         if(this.type == 13) {
            this.drawX += (this.targetX - this.drawX) / 2;
            ++this.frameCounter;
            if(this.frameCounter == 2) {
               this.state = 2;
               this.drawX = this.targetX;
            }
         } else {
            boolean done = true;
            if(this.targetX != this.drawX) {
               // The horizontal move halves the gap each tick and snaps once the step is under 2.
               int step = (this.targetX - this.drawX) / 2;
               this.drawX += step;
               if(Math.abs(step) < 2) {
                  this.drawX = this.targetX;
               } else {
                  done = false;
               }
            }

            if(this.targetY != this.drawY) {
               int step;
               // The vertical step is doubled once it is under 15, so short gaps close in one or
               // two ticks. The height shrinks by twice the step during the move and is reset to
               // restoreHeight on arrival, so restoreHeight must hold the final height before any
               // vertical slide. Example: from 40 toward 100 the steps are 30, 15 and 14 (doubled
               // from 7), then a step of 0 snaps to 100.
               if(Math.abs(step = (this.targetY - this.drawY) / 2) < 15) {
                  step <<= 1;
               }

               this.drawY += step;
               this.height -= step << 1;
               if(Math.abs(step) < 5) {
                  this.drawY = this.targetY;
                  this.height = this.restoreHeight;
               } else {
                  done = false;
               }

               if(this.type == 7) {
                  this.repaintPending = true;
               }
            }

            // A panel that was sliding out is hidden when it arrives; any other panel comes to
            // rest in state 2.
            if(done) {
               if(this.sliding) {
                  this.state = 3;
                  this.sliding = false;
               } else {
                  this.state = 2;
               }
            }
         }

         this.dirty = true;
         return;
      case 1:
         this.state = 3;
         break;
      default:
         break;
      }
   }

   public final void paint(Graphics graphics) {
      this.paintContent(graphics, 0, 0, false);
   }

   /**
    * Draws the panel when it is visible and dirty, or when forceRedraw is set. offsetY shifts it
    * for container pages, and highlighted draws a selection band behind it.
    */
   private void paintContent(Graphics graphics, int offsetX, int offsetY, boolean highlighted) {
      if(this.state == 3) {
         return;
      }

      if(!this.dirty && !this.forceRedraw) {
         return;
      }

      this.dirty = false;
      // The whole background is redrawn first when this panel is the current scene and asked for
      // it, when forced, or for type 0.
      if(Screen.canvas.currentScene == this && this.repaintPending || this.forceRedraw || this.type == 0) {
         battleScreen.paint(graphics);
      }

      this.repaintPending = false;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // A back menu is painted underneath. Its own dirty check decides whether it actually draws.
      if(this.backMenu != null) {
         this.backMenu.paint(graphics);
      }

      int x = this.drawX;
      int y = this.drawY + offsetY;
      // Types 0, 12 and 13 get no frame here; type 12 draws its own two panels.
      if(this.drawFrame && this.type != 0 && this.type != 12 && this.type != 13) {
         paintFrame(graphics, x, y, this.width, this.height, this.borderFlags, fillColor, shadowColor, shade, 5, this.gradientDivisor, this.gradientBands, this.cornerFlags, this.showEdgeMarks);
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      // The inner rectangle removes the inset of each clear border bit. After translate, all
      // drawing is relative to its top-left corner, and every exit must undo that translate.
      int innerWidth = this.width;
      int innerHeight = this.height;
      if((this.borderFlags & 1) == 0) {
         innerHeight -= margin;
         y += margin;
      }

      if((this.borderFlags & 2) == 0) {
         innerHeight -= margin;
      }

      if((this.borderFlags & 4) == 0) {
         x += padding;
         innerWidth -= padding;
      }

      if((this.borderFlags & 8) == 0) {
         innerWidth -= padding;
      }

      graphics.translate(x, y);
      graphics.setFont(this.font);
      // The prefix icon is drawn only when there are no lines or the first line leaves room for
      // twice the icon's width. Example: inner width 160 with a 20-pixel icon needs a first line
      // narrower than 120.
      if(this.prefixIcon != null && (this.lines == null || this.font.stringWidth(this.lines[0]) < innerWidth - (this.prefixIcon.width << 1))) {
         this.prefixIcon.drawWithAnchor(graphics, 0, innerHeight / 2 - (this.prefixIcon.height >> 1), Graphics.TOP | Graphics.LEFT);
      }

      if(highlighted) {
         graphics.setColor(MainCanvas.colorShadow);
         if(innerHeight > MainCanvas.baseLineHeight) {
            // The selection band is one text line tall, centred vertically, or fills the whole
            // panel when the panel is shorter than a line.
            fillBox(graphics, 0, innerHeight - MainCanvas.baseLineHeight >> 1, innerWidth, MainCanvas.baseLineHeight);
         } else {
            fillBox(graphics, 0, 0, innerWidth, innerHeight);
         }
      }

      switch(this.type) {
      case 1:
      case 7:
      case 10:
      case 11: {
         graphics.setFont(this.font);
         if(this.labelIcon != null) {
            if(this.type == 7) {
               // A message's label icon sits above the frame, clipped to a strip just above it, on
               // the side chosen by iconOnLeft. Other list types overlap it 8 pixels past the
               // lower-left inner corner.
               graphics.setClip(0, 0 - margin - this.labelIcon.height, battleScreen.viewWidth, this.labelIcon.height);
               if(this.iconOnLeft) {
                  this.labelIcon.drawWithAnchor(graphics, 0, -margin, Graphics.BOTTOM | Graphics.LEFT);
               } else {
                  this.labelIcon.drawWithAnchor(graphics, innerWidth, -margin, Graphics.BOTTOM | Graphics.RIGHT);
               }
            } else {
               this.labelIcon.drawWithAnchor(graphics, -8, innerHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
         }

         int clipTop = 0;
         int lineY = 0;
         int textWidth = innerWidth - this.textLeft;
         graphics.setClip(0, 0, textWidth, this.height - 10);
         // Title lines are centred in a colour faded by the shared shade. Rows start below them,
         // and clipTop keeps rows from drawing over them.
         if(this.subLines != null) {
            graphics.setColor(BattleScreen.blendColor(MainCanvas.colorWhite, fillColor, shade, 5));

            for(int index = 0; index < this.subLines.length; ++index) {
               MainCanvas.drawText(graphics, this.subLines[index], this.textLeft + textWidth / 2, lineY + this.halfLeading, Graphics.TOP | Graphics.HCENTER);
               lineY += this.lineHeight;
            }

            graphics.setColor(10463131);
            clipTop = lineY;
         }

         int topLimit = lineY + this.textOffset;
         graphics.setColor(textColor);
         int first = this.scrollOffset;
         int last = this.scrollOffset + this.visibleCount;
         if(this.type == 11) {
            last = this.scrollOffset + this.pageSize;
         }

         // One extra row is drawn on the side the view is coming from. Example: 14-pixel rows,
         // offset just raised to 3, velocity 14: drawing starts with row 2 at the top and the rows
         // slide up as the velocity decays.
         if(this.scrollVelocity > 0) {
            --first;
            lineY -= this.lineHeight;
         } else if(this.scrollVelocity < 0) {
            ++last;
         }

         if(last > this.count) {
            last = this.count;
         }

         int rowY = lineY + (this.scrollVelocity + this.textOffset);
         graphics.setClip(this.textLeft, clipTop, textWidth, innerHeight - clipTop);
         int rowWidth = textWidth;
         if(this.overflow) {
            rowWidth -= battleScreen.arrowSet.cellWidth;
         }

         int middleX = this.textLeft + rowWidth / 2;
         // Icons are drawn in a separate pass, right-aligned to labelX and centred on each row,
         // skipping the cyclic empty slot.
         if(this.icons != null) {
            int iconY = rowY;

            for(int index = first; index < last; ++index) {
               if(this.count <= this.lines.length || index != this.count - 1) {
                  if(this.icons[index] != null) {
                     this.icons[index].drawWithAnchor(graphics, this.labelX, iconY + (this.lineHeight >> 1) + 1, Graphics.VCENTER | Graphics.RIGHT);
                  }

                  iconY += this.lineHeight;
               }
            }
         }

         int hitY = rowY;

         for(int index = first; index < last; ++index) {
            // part of the row hidden above or below the text area
            int hidden = 0;
            // When a row is partly out of the text area, its colour is blended toward the fill by
            // the hidden fraction. Example: 7 of 14 pixels hidden gives a half blend.
            if(rowY < topLimit) {
               hidden = topLimit - rowY;
            } else if(rowY + this.lineHeight > innerHeight - this.textOffset) {
               hidden = rowY + this.lineHeight - innerHeight + this.textOffset;
            }

            if(this.type == 11 && index == this.cursor) {
               graphics.setColor(MainCanvas.colorShadow);
               if(this.selectedIcon != null && this.showSelector) {
                  if(this.iconHeight > 20) {
                     // Subtracting scrollVelocity keeps the selector at the cursor's final place
                     // while the rows slide. Tall icons centre it on the row; otherwise it sits on
                     // the row bottom.
                     this.selectedIcon.drawWithAnchor(graphics, 0 + this.blinkPhase, rowY - this.scrollVelocity + (this.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
                  } else {
                     this.selectedIcon.drawWithAnchor(graphics, 0 + this.blinkPhase, rowY - this.scrollVelocity + this.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
                  }
               }

               if(this.showHighlight) {
                  fillBox(graphics, this.labelX, rowY, rowWidth - this.labelX, this.lineHeight);
                  // An empty list still draws the highlight band, then undoes the translate and
                  // stops.
                  if(this.lines.length == 0) {
                     graphics.translate(-x, -y);
                     graphics.setClip(0, 0, screenWidth, screenHeight);
                     return;
                  }
               }
            }

            // The trailing cyclic slot has no line to draw.
            if(this.count > this.lines.length && index == this.count - 1) {
               continue;
            }

            int color;
            if(this.colors != null) {
               color = BattleScreen.blendColor(fillColor, this.colors[index], this.lineHeight - hidden, this.lineHeight);
            } else {
               color = BattleScreen.blendColor(fillColor, textColor, this.lineHeight - hidden, this.lineHeight);
            }

            // Every row colour is finally faded by the shared shade, just like the titles.
            graphics.setColor(BattleScreen.blendColor(color, fillColor, shade, 5));
            if(this.type == 1) {
               // A type 1 row shows its line icon in place of its text when icon images are given.
               // Values are right-aligned in the bitmap font when twoLine is set, otherwise in the
               // system font.
               if(this.lineIcons != null) {
                  if(this.lineIcons[index] != null) {
                     this.lineIcons[index].drawWithAnchor(graphics, this.textLeft, rowY + this.halfLeading, Graphics.TOP | Graphics.LEFT);
                  }
               } else {
                  MainCanvas.drawText(graphics, this.lines[index], this.textLeft, rowY + this.halfLeading, Graphics.TOP | Graphics.LEFT);
               }

               if(this.values != null) {
                  if(this.twoLine) {
                     MainCanvas.drawBitmapText(graphics, this.values[index], this.textLeft + rowWidth, rowY + (this.lineHeight >> 1), 0, Graphics.VCENTER | Graphics.RIGHT);
                  } else {
                     MainCanvas.drawText(graphics, this.values[index], this.textLeft + rowWidth, rowY + this.halfLeading, Graphics.TOP | Graphics.RIGHT);
                  }
               }
            } else {
               // A non-negative labelX left-aligns rows at that x, as setMessage and setCards set
               // it. The constructor's -1 centres them instead.
               if(this.labelX >= 0) {
                  MainCanvas.drawText(graphics, this.lines[index], this.labelX, rowY + this.halfLeading, Graphics.TOP | Graphics.LEFT);
                  if(this.showCaret && index == this.equippedIndex) {
                     battleScreen.equipSprite.drawWithAnchor(graphics, this.labelX + this.font.stringWidth(this.lines[index]), rowY + this.halfLeading + (this.lineHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
                  }
               } else {
                  if(this.type == 10 && this.twoLine) {
                     MainCanvas.drawBitmapText(graphics, this.lines[index], middleX, rowY + (this.lineHeight >> 1), 0, Graphics.VCENTER | Graphics.HCENTER);
                  } else {
                     MainCanvas.drawText(graphics, this.lines[index], middleX, rowY + this.halfLeading, Graphics.TOP | Graphics.HCENTER);
                  }

                  // The head icon is right-aligned just left of the first centred line.
                  if(this.headIcon != null && index == 0) {
                     this.headIcon.drawWithAnchor(graphics, middleX - 1 - (this.font.stringWidth(this.lines[index]) >> 1), rowY + this.halfLeading, Graphics.TOP | Graphics.RIGHT);
                  }
               }

               if(this.values != null) {
                  if(this.twoLine) {
                     MainCanvas.drawBitmapText(graphics, this.values[index], this.textLeft + rowWidth, rowY + (this.lineHeight >> 1), 0, Graphics.VCENTER | Graphics.RIGHT);
                  } else {
                     MainCanvas.drawText(graphics, this.values[index], this.textLeft + rowWidth, rowY + this.halfLeading, Graphics.TOP | Graphics.RIGHT);
                  }
               }
            }

            rowY += this.lineHeight;
         }

         // Pointer hits are tested only when the rows are at rest. A tap on the cursor row injects
         // code 16; a tap on another row moves the cursor and reports event 3, and any exception
         // from the handler is dropped. hitY is relative to the inner origin, so y is added back.
         if(this.interactive && this.scrollVelocity == 0 && this.lines.length > 0) {
            for(int index = first; index < last; ++index) {
               if(MainCanvas.isPointerIn(this.targetX, hitY + y, this.width, this.lineHeight)) {
                  if(this.cursor == (byte)index) {
                     Screen.canvas.onKeyDown(16);
                  } else {
                     this.cursor = (byte)index;

                     try {
                        battleScreen.handleCommand(this, this.cursor, "", (byte)3);
                     } catch (Exception e) {
                     }
                  }

                  this.dirty = true;
                  break;
               }

               hitY += this.lineHeight;
            }
         }

         if(this.overflow) {
            int arrowHeight = battleScreen.arrowSet.cellHeight;
            int arrowWidth = battleScreen.arrowSet.cellWidth;
            int barWidth = battleScreen.arrowSet.cellWidth / 2;
            // The track runs between the two arrows with a one-pixel gap at each end. Example:
            // inner height 100 and 10-pixel arrows give a 78-pixel track; 6 of 12 rows make the
            // thumb 76 * 6 / 12 = 38 pixels, and offset 3 puts its top at 10 + 19 + 2 = 31.
            int trackHeight = innerHeight - (arrowHeight << 1) - 2;
            int barX = textWidth - (arrowWidth + barWidth) / 2;
            if(trackHeight > 2) {
               graphics.setColor(textColor);
               fillBox(graphics, barX, arrowHeight + 1, barWidth, trackHeight);
               int thumbHeight;
               if((thumbHeight = (trackHeight - 2) * this.visibleCount / this.count) < 1) {
                  thumbHeight = 1;
               }

               graphics.setColor(2370117);
               fillBox(graphics, barX + 1, arrowHeight + (trackHeight - 2) * this.scrollOffset / this.count + 2, barWidth - 2, thumbHeight);
               battleScreen.arrowSet.drawFrame(graphics, 0, textWidth - arrowWidth, 0, Graphics.TOP | Graphics.LEFT);
               battleScreen.arrowSet.drawFrame(graphics, 1, textWidth - arrowWidth, innerHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else {
               if(this.scrollOffset > 0) {
                  battleScreen.arrowSet.drawFrame(graphics, 0, textWidth - arrowWidth, 0, Graphics.TOP | Graphics.LEFT);
               }

               if(this.scrollOffset + this.visibleCount < this.count) {
                  battleScreen.arrowSet.drawFrame(graphics, 1, textWidth - arrowWidth, innerHeight, Graphics.BOTTOM | Graphics.LEFT);
               }
            }

            // Arrow taps inject key codes 1 and 2, which the list scroll code in handleInput
            // reads.
            if(this.interactive) {
               if(MainCanvas.isPointerIn(x + textWidth - arrowWidth, y, battleScreen.arrowSet.cellWidth, battleScreen.arrowSet.cellHeight)) {
                  Screen.canvas.onKeyDown(1);
                  break;
               }

               if(MainCanvas.isPointerIn(x + textWidth - arrowWidth, y + innerHeight - battleScreen.arrowSet.cellHeight, battleScreen.arrowSet.cellWidth, battleScreen.arrowSet.cellHeight)) {
                  Screen.canvas.onKeyDown(2);
               }
            }
         }
         break;
      }
      case 2:
      case 5: {
         graphics.setClip(0, 0, innerWidth, innerHeight);
         int left = 0;
         graphics.setFont(this.font);
         // The unit summary needs currentCard from setCard. The label icon, or else the unit's
         // class icon, takes the left edge, and everything else starts after it.
         if(this.labelIcon != null) {
            this.labelIcon.drawWithAnchor(graphics, 0, 0, Graphics.TOP | Graphics.LEFT);
            left = 0 + this.labelIcon.width;
         } else {
            Sprite image;
            if((image = this.currentCard.getClassIcon(false)) != null) {
               image.draw(graphics, 0, this.height - margin - BattleScreen.buttonWidth >> 1);
               left = 0 + BattleScreen.buttonWidth;
            }
         }

         int textX = left;
         MainCanvas.setColor(graphics, MainCanvas.colorWhite);
         // The first row shows the type label in white and the race text in cream right after it.
         // The second row shows the unit's hp info followed by the exp icon and value.
         MainCanvas.drawText(graphics, this.currentCard.type.label, textX, 0, 0);
         textX += this.font.stringWidth(this.currentCard.type.label) + 1;
         MainCanvas.setColor(graphics, MainCanvas.colorCream);
         MainCanvas.drawText(graphics, this.currentCard.race.text, textX, 0, 0);
         int rowX = left;
         int rowY = 0 + MainCanvas.baseLineHeight;
         rowX += this.currentCard.drawInfo(graphics, rowX, rowY, 20, this.currentCard.hp, -1, true, false, true) + 2;
         battleScreen.expIcon.drawWithAnchor(graphics, rowX, rowY + 6, Graphics.VCENTER | Graphics.LEFT);
         rowX += battleScreen.expIcon.width + 2;
         MainCanvas.drawBitmapText(graphics, String.valueOf(this.currentCard.exp), rowX, rowY + 6, 0, Graphics.VCENTER | Graphics.LEFT);
         int turnX = left;
         rowY += 13;
         // The third row shows panel 13 with the next turn number (turn + 1) and then the group
         // icons that setCard collected, each iconWidth + 1 apart.
         battleScreen.paintPanel(graphics, 13, turnX, rowY, 0);
         turnX += 18;
         MainCanvas.drawBitmapText(graphics, String.valueOf(this.currentCard.turn + 1), turnX, rowY + 6, 0, Graphics.VCENTER | Graphics.LEFT);
         int iconX = turnX + (MainCanvas.textWidth((byte)0, String.valueOf(this.currentCard.turn + 1)) + 2);
         if(this.icons != null) {
            for(int index = 0; index < this.icons.length; ++index) {
               this.icons[index].drawWithAnchor(graphics, iconX, rowY + 6, Graphics.VCENTER | Graphics.LEFT);
               iconX += this.iconWidth + 1;
            }
         }
         break;
      }
      case 3: {
         graphics.setClip(0, 0, innerWidth, innerHeight);
         // The finger row lies below the card icons. Example: frameY 2 gives 2 + 3 + 12 = 17.
         int cursorY = frameY + (1 + frameY) + 12;
         int cardX = battleScreen.sideArrowSet.cellWidth + this.scrollVelocity + this.textOffset - 10;
         int first = this.scrollOffset;
         int last = this.scrollOffset + this.visibleCount;
         // As in the list code, one extra slot is drawn on the side the carousel is moving from.
         // Going back does this only while the window is not at slot 0.
         if(this.scrollVelocity > 0) {
            if(first > 0) {
               --first;
               cardX -= this.lineHeight;
            }
         } else if(this.scrollVelocity < 0) {
            ++last;
         }

         for(int index = first; index < last; ++index) {
            int wrapped;
            // Slot indices pass the end of the list and are reduced modulo count, so the carousel
            // wraps around.
            if((wrapped = index % this.count) < 0) {
               wrapped += this.count;
            }

            int slotX = cardX + this.lineHeight / 2;
            Sprite image;
            if((image = this.cards[index % this.count].getClassIcon(false)) != null) {
               image.draw(graphics, slotX, frameY);
            }

            int markX = slotX - battleScreen.fingerSprite.height;
            int markY = cursorY - battleScreen.fingerSprite.height;
            // The marked unit and the cursor each get a finger. The marked one is shifted 2 pixels
            // right, and the cursor's finger bobs with blinkPhase.
            if(wrapped == this.markedIndex) {
               battleScreen.fingerSprite.drawWithAnchor(graphics, markX + 2, markY, Graphics.TOP | Graphics.LEFT);
            }

            if(wrapped == this.cursor) {
               battleScreen.fingerSprite.drawWithAnchor(graphics, markX - this.blinkPhase, markY, Graphics.TOP | Graphics.LEFT);
            }

            // A tap on a slot at rest confirms it with code 16 when it is already the cursor;
            // otherwise it selects it and reports event 3.
            if(this.interactive && this.scrollVelocity == 0 && MainCanvas.isPointerIn(x + slotX, y + frameY, BattleScreen.buttonWidth, BattleScreen.buttonWidth)) {
               if(this.cursor == (byte)wrapped) {
                  Screen.canvas.onKeyDown(16);
               } else {
                  this.cursor = (byte)wrapped;

                  try {
                     battleScreen.handleCommand(this, this.cursor, "", (byte)3);
                  } catch (Exception e) {
                  }
               }

               this.dirty = true;
            }

            cardX += this.lineHeight;
         }

         battleScreen.sideArrowSet.drawFrame(graphics, 0, 0, cursorY, Graphics.VCENTER | Graphics.LEFT);
         battleScreen.sideArrowSet.drawFrame(graphics, 1, innerWidth, cursorY, Graphics.VCENTER | Graphics.RIGHT);
         // Side arrow taps inject codes 4 and 8, which the carousel branch of handleInput turns
         // into moves.
         if(this.interactive) {
            if(MainCanvas.isPointerIn(x, y + cursorY - (battleScreen.sideArrowSet.cellHeight >> 1), battleScreen.sideArrowSet.cellWidth, battleScreen.sideArrowSet.cellHeight)) {
               Screen.canvas.onKeyDown(4);
               break;
            }

            if(MainCanvas.isPointerIn(x + innerWidth - battleScreen.sideArrowSet.cellWidth, y + cursorY - (battleScreen.sideArrowSet.cellHeight >> 1), battleScreen.sideArrowSet.cellWidth, battleScreen.sideArrowSet.cellHeight)) {
               Screen.canvas.onKeyDown(8);
            }
         }
         break;
      }
      case 9: {
         int scroll = this.scrollPos;

         for(int index = 0; index < this.count; ++index) {
            MainCanvas.drawText(graphics, this.lines[0], scroll, this.halfLeading, Graphics.TOP | Graphics.LEFT);
         }
         break;
      }
      case 12: {
         byte panelHeight = 31;
         int third = this.width / 3;
         int gradientColor = MainCanvas.colorPanel;
         int baseColor = MainCanvas.colorFrame;
         int edges = 13;
         int corners = 12;
         GameCanvas attacker = battleScreen.activeUnit2;
         // The top panel shows the active unit against the selected candidate. The bottom panel
         // swaps the two roles and shows reply information only when the candidate can attack
         // back.
         GameCanvas defender = battleScreen.candidates[battleScreen.selectedIndex];
         String[] stats = BattleScreen.buildCombatStats(attacker, defender, true);

         for(int side = 0; side < 2; ++side) {
            int panelY = 0;
            boolean canReply = false;
            if(side == 1) {
               gradientColor = MainCanvas.colorButton;
               baseColor = MainCanvas.colorTitle;
               corners = 3;
               edges = 14;
               // The bottom panel is at least bottomPanelHeight tall, sits at the bottom of the
               // preview, and its contents start 5 pixels lower.
               if(panelHeight < BattleScreen.bottomPanelHeight) {
                  panelHeight = BattleScreen.bottomPanelHeight;
               }

               panelY = this.height - panelHeight;
               attacker = battleScreen.candidates[battleScreen.selectedIndex];
               defender = battleScreen.activeUnit2;
               canReply = attacker.canAttack(attacker.activeCard, defender, defender.tileX, defender.tileY);
               stats = BattleScreen.buildCombatStats(attacker, defender, canReply);
            }

            paintFrame(graphics, 0, panelY, this.width, panelHeight, edges, baseColor, gradientColor, shade, 5, 1, 12, corners, this.showEdgeMarks);
            if(side == 1) {
               panelY += 5;
            }

            battleScreen.drawStatRow(graphics, stats, 0, panelY);
            int barOffset = MainCanvas.charHeight((byte)0) - 6 - 1;
            panelY += 13;
            // The "*2" text and the advantage markers appear for the attacker, and for the
            // defender only when canReply is true. Frame 0 or 1 of attackMarker is chosen by which
            // side isAdvantage favours.
            if(GameCanvas.isFaster(attacker, defender) && (side == 0 || side == 1 && canReply)) {
               MainCanvas.drawBitmapText(graphics, "*2", 26, panelY + this.blinkPhase, 0, Graphics.TOP | Graphics.LEFT);
            }

            if(battleScreen.iconSet2 != null && attacker.activeCard != null && GameCanvas.getElementIcon(attacker.activeCard) >= 0) {
               battleScreen.iconSet2.drawFrame(graphics, GameCanvas.getElementIcon(attacker.activeCard), 26, panelY, Graphics.TOP | Graphics.RIGHT);
            }

            if(battleScreen.attackMarker != null && (side == 0 || side == 1 && canReply)) {
               if(GameCanvas.isAdvantage(attacker, defender)) {
                  battleScreen.attackMarker.drawFrame(graphics, 0, 26 - Item2.cellWidth - 1, panelY + this.blinkPhase, Graphics.TOP | Graphics.RIGHT);
               } else if(GameCanvas.isAdvantage(defender, attacker)) {
                  battleScreen.attackMarker.drawFrame(graphics, 1, 26 - Item2.cellWidth - 1, panelY + this.blinkPhase, Graphics.TOP | Graphics.RIGHT);
               }
            }

            // The health bar fills the middle third of the width, and hp over stats[6] is written
            // at the start of the last third.
            int barX = third + 0;
            BattleScreen.drawHealthBar(graphics, attacker, attacker.hp, barX, panelY + barOffset, third);
            MainCanvas.drawBitmapText(graphics, new StringBuffer().append(attacker.hp).append("/").append(attacker.stats[6]).toString(), barX + third, panelY, 0, Graphics.TOP | Graphics.LEFT);
            if(side == 1) {
               battleScreen.arrowSet.drawFrame(graphics, 1, centerX, screenHeight - this.blinkPhase, Graphics.BOTTOM | Graphics.HCENTER);
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         break;
      }
      case 14: {
         graphics.setFont(this.font);
         // Style 0 shows only the cursor's line, centred between the side arrows. The arrows
         // inject codes 4 and 8, and a tap on the text injects 16.
         if(this.style == 0) {
            graphics.setColor(BattleScreen.blendColor(textColor, fillColor, shade, 5));
            int middleY = innerHeight / 2;
            MainCanvas.drawText(graphics, this.lines[this.cursor], innerWidth / 2, (innerHeight - MainCanvas.baseFontBaseline) / 2 - 1, Graphics.TOP | Graphics.HCENTER);
            battleScreen.sideArrowSet.drawFrame(graphics, 0, 0, middleY, Graphics.VCENTER | Graphics.LEFT);
            battleScreen.sideArrowSet.drawFrame(graphics, 1, innerWidth, middleY, Graphics.VCENTER | Graphics.RIGHT);
            if(this.interactive) {
               if(MainCanvas.isPointerIn(x, y + middleY - (battleScreen.sideArrowSet.cellHeight >> 1), battleScreen.sideArrowSet.cellWidth, battleScreen.sideArrowSet.cellHeight)) {
                  Screen.canvas.onKeyDown(4);
                  break;
               }

               if(MainCanvas.isPointerIn(x + innerWidth - battleScreen.sideArrowSet.cellWidth, y + middleY - (battleScreen.sideArrowSet.cellHeight >> 1), battleScreen.sideArrowSet.cellWidth, battleScreen.sideArrowSet.cellHeight)) {
                  Screen.canvas.onKeyDown(8);
                  break;
               }

               if(MainCanvas.isPointerIn(x + innerWidth / 2 - (this.font.stringWidth(this.lines[this.cursor]) >> 1), y + (innerHeight - MainCanvas.baseFontBaseline) / 2 - 1, this.font.stringWidth(this.lines[this.cursor]), MainCanvas.baseLineHeight)) {
                  Screen.canvas.onKeyDown(16);
               }
            }
            break;
         }

         // Items other than style 0 sit at one quarter and three quarters of the width, and the
         // cursor item is drawn in cream with the selector bobbing to its left.
         int itemX = innerWidth / 4;

         for(int index = 0; index < this.lines.length; ++index) {
            if(index == this.cursor) {
               graphics.setColor(MainCanvas.colorCream);
               if(this.selectedIcon != null && this.showSelector) {
                  this.selectedIcon.drawWithAnchor(graphics, itemX - this.font.stringWidth(this.lines[this.cursor]) / 2 - this.blinkPhase, 0, Graphics.TOP | Graphics.RIGHT);
               }
            } else {
               graphics.setColor(BattleScreen.blendColor(MainCanvas.colorWhite, fillColor, shade, 5));
            }

            MainCanvas.drawText(graphics, this.lines[index], itemX, 0, Graphics.TOP | Graphics.HCENTER);
            itemX += innerWidth / 2;
         }

         if(this.interactive) {
            // A tap on the half that already holds the cursor confirms it. A tap on the other half
            // injects the key that, with two items, wraps the cursor onto that half: 8 from 1 to
            // 0, and 4 from 0 to 1.
            if(MainCanvas.isPointerIn(x, y, innerWidth / 2, innerHeight)) {
               if(this.cursor == 0) {
                  Screen.canvas.onKeyDown(16);
                  break;
               }

               Screen.canvas.onKeyDown(8);
               break;
            }

            if(MainCanvas.isPointerIn(x + innerWidth / 2, y, innerWidth / 2, innerHeight)) {
               if(this.cursor == 1) {
                  Screen.canvas.onKeyDown(16);
                  break;
               }

               Screen.canvas.onKeyDown(4);
            }
         }
         break;
      }
      case 15: {
         // The current page's top and bottom are found by adding up page heights. Example: pages
         // [190, 176] with currentColumn 1 give top 190, bottom 366, and a shift of -190 so the
         // page starts at the top.
         int shift = 0;
         int top = 0;
         int bottom = this.columnHeights[0];

         for(int column = 1; column <= this.currentColumn; ++column) {
            top = bottom;
            bottom += this.columnHeights[column];
         }

         if(this.currentColumn > 0) {
            shift = -top;
         }

         for(int index = 0; index < this.subs.size(); ++index) {
            Menu child;
            // Only children whose targetY falls in the current page are drawn, and the selected
            // one gets the highlight band.
            if((child = (Menu)this.subs.elementAt(index)).targetY >= top && child.targetY < bottom) {
               child.paintContent(graphics, 0, shift, index == this.selectedChild);
            }
         }

         graphics.setClip(0, 0, battleScreen.viewWidth, battleScreen.viewHeight);
         // An up arrow shows on any page after the first, and tapping it injects code 1, which
         // moves the selection back in handleInput.
         if(this.currentColumn > 0) {
            battleScreen.arrowSet.drawFrame(graphics, 0, battleScreen.viewWidth / 2, -this.blinkPhase, Graphics.TOP | Graphics.HCENTER);
            if(this.interactive && MainCanvas.isPointerIn(x + battleScreen.viewWidth / 2 - (battleScreen.arrowSet.cellWidth >> 1), y - this.blinkPhase, battleScreen.arrowSet.cellWidth, battleScreen.arrowSet.cellHeight)) {
               Screen.canvas.onKeyDown(1);
            }
         }

         // On a page cut short by addChild, the area below its last child is filled and a down
         // arrow is shown; tapping the arrow injects code 2.
         if(this.currentColumn < this.columns) {
            graphics.setColor(2370117);
            int fillTop = this.columnHeights[this.currentColumn];
            if(this.currentColumn > 0 && battleScreen.buttonsSet != null) {
               fillTop += battleScreen.buttonsSet.cellHeight;
            }

            graphics.fillRect(0, fillTop, screenWidth, battleScreen.viewHeight - fillTop);
            battleScreen.arrowSet.drawFrame(graphics, 1, battleScreen.viewWidth / 2, battleScreen.viewHeight + this.blinkPhase, Graphics.BOTTOM | Graphics.HCENTER);
            if(this.interactive && MainCanvas.isPointerIn(x + battleScreen.viewWidth / 2 - (battleScreen.arrowSet.cellWidth >> 1), y + battleScreen.viewHeight + this.blinkPhase - battleScreen.arrowSet.cellHeight, battleScreen.arrowSet.cellWidth, battleScreen.arrowSet.cellHeight)) {
               Screen.canvas.onKeyDown(2);
            }
         }
         break;
      }
      case 16: {
         int arrowY = 0;

         // Every child is painted, because hidden children return at once. The arrow height comes
         // from half the height of a stat grid child, measured up from the screen bottom.
         for(int index = 0; index < this.subs.size(); ++index) {
            Menu child;
            (child = (Menu)this.subs.elementAt(index)).paintContent(graphics, 0, 0, false);
            if(child.type == 17) {
               arrowY = child.height >> 1;
            }
         }

         graphics.setClip(0, 0, battleScreen.screenWidth, battleScreen.screenHeight);
         // The left arrow shows when a child before the current one exists. The right arrow shows
         // whenever there is more than one column. Taps inject codes 4 and 8.
         if(this.selectedChild > 0) {
            battleScreen.sideArrowSet.drawFrame(graphics, 0, this.blinkPhase, battleScreen.screenHeight - arrowY, Graphics.VCENTER | Graphics.LEFT);
            if(this.interactive && MainCanvas.isPointerIn(x + this.blinkPhase, y + battleScreen.screenHeight - (arrowY - battleScreen.sideArrowSet.cellHeight >> 1), battleScreen.sideArrowSet.cellWidth, battleScreen.sideArrowSet.cellHeight)) {
               Screen.canvas.onKeyDown(4);
            }
         }

         if(this.columns > 1) {
            battleScreen.sideArrowSet.drawFrame(graphics, 1, battleScreen.viewWidth - this.blinkPhase, battleScreen.screenHeight - arrowY, Graphics.VCENTER | Graphics.RIGHT);
            if(this.interactive && MainCanvas.isPointerIn(x + battleScreen.viewWidth - this.blinkPhase - battleScreen.sideArrowSet.cellWidth, y + battleScreen.screenHeight - (arrowY - battleScreen.arrowSet.cellHeight >> 1), battleScreen.sideArrowSet.cellWidth, battleScreen.sideArrowSet.cellHeight)) {
               Screen.canvas.onKeyDown(8);
            }
         }
         break;
      }
      case 17: {
         // Entries sit in three columns, each a third of the width. After its label (an icon
         // taking 26 pixels, or text) comes the value, in the bitmap font when twoLine is set.
         int columnWidth = this.width / 3;
         int rowY = 0;
         MainCanvas.setColor(graphics, textColor);
         if(this.lines != null) {
            for(int index = 0; index < this.lines.length; ++index) {
               int cellX = columnWidth * (index % 3);
               if(this.lineIcons != null) {
                  if(this.lineIcons[index] != null) {
                     this.lineIcons[index].drawWithAnchor(graphics, cellX, rowY, Graphics.TOP | Graphics.LEFT);
                  }

                  cellX += 26;
               } else {
                  MainCanvas.drawText(graphics, this.lines[index], cellX, rowY + this.halfLeading, Graphics.TOP | Graphics.LEFT);
                  cellX += MainCanvas.baseFont.stringWidth(this.lines[index]);
               }

               int arrowX;
               if(this.twoLine) {
                  MainCanvas.drawBitmapText(graphics, this.values[index], cellX, rowY + 6, 0, Graphics.VCENTER | Graphics.LEFT);
                  arrowX = cellX + MainCanvas.textWidth((byte)0, this.values[index]);
               } else {
                  MainCanvas.drawText(graphics, this.values[index], cellX, rowY + this.halfLeading, Graphics.TOP | Graphics.LEFT);
                  arrowX = cellX + MainCanvas.baseFont.stringWidth(this.values[index]);
               }

               // compare the shown value with the one the active card would give
               if(this.currentCard != null && index < 4) {
                  boolean better = false;
                  boolean worse = false;
                  int shown;
                  // For the first four entries, the shown value is compared with the figure
                  // GameCanvas computes for the active card under the matching label. Frame 0 of
                  // attackMarker marks a higher shown value and frame 1 a lower one. An entry
                  // whose label matches none of the four keeps the shown value, so it gets no
                  // marker.
                  int expected = shown = Integer.parseInt(this.values[index]);
                  if(this.lines[index].equals(battleScreen.labels[8])) {
                     expected = GameCanvas.computeAttack(this.currentCard, this.currentCard.activeCard, null, false);
                  }

                  if(this.lines[index].equals(battleScreen.labels[9])) {
                     expected = GameCanvas.computeHit(this.currentCard, this.currentCard.activeCard, null);
                  }

                  if(this.lines[index].equals(battleScreen.labels[10])) {
                     expected = GameCanvas.computeCritical(this.currentCard, this.currentCard.activeCard, null);
                  }

                  if(this.lines[index].equals(battleScreen.labels[11])) {
                     expected = GameCanvas.computeAttackSpeed(this.currentCard, this.currentCard.activeCard);
                  }

                  if(shown > expected) {
                     better = true;
                  } else if(shown < expected) {
                     worse = true;
                  }

                  if(better) {
                     battleScreen.attackMarker.drawFrame(graphics, 0, arrowX, rowY + 6 - (this.blinkPhase >> 1), Graphics.VCENTER | Graphics.LEFT);
                  }

                  if(worse) {
                     battleScreen.attackMarker.drawFrame(graphics, 1, arrowX, rowY + 6 + (this.blinkPhase >> 1), Graphics.VCENTER | Graphics.LEFT);
                  }
               }

               // Rows advance only after the third entry and after the last, so the grid holds two
               // rows of three.
               if(index == 2 || index == this.lines.length - 1) {
                  rowY += this.lineHeight;
               }
            }
         }

         if(this.subLines != null) {
            for(int index = 0; index < this.subLines.length; ++index) {
               MainCanvas.drawText(graphics, this.subLines[index], 0, rowY + this.halfLeading, Graphics.TOP | Graphics.LEFT);
               rowY += this.lineHeight;
            }
         }
         break;
      }
      case 30: {
         byte left = padding;
         // The bar wraps every 100 points. Example: progressValue 170 shows 70 and fills 70 pixels
         // inside the 102-pixel bar, which has a one-pixel border.
         int percent = this.progressValue % 100;
         battleScreen.expIcon.drawWithAnchor(graphics, left + 50, 1 + (this.lineHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
         MainCanvas.drawBitmapText(graphics, String.valueOf(percent), left + 50 + 1, 1 + (this.lineHeight >> 1), 0, Graphics.VCENTER | Graphics.LEFT);
         int barY = 1 + (this.lineHeight + 1);
         MainCanvas.setColor(graphics, MainCanvas.colorBrown);
         fillBox(graphics, left, barY, 102, 6);
         MainCanvas.setColor(graphics, MainCanvas.colorHighlight);
         fillBox(graphics, left + 1, barY + 1, percent, 4);
         break;
      }
      case 31: {
         if(this.lines != null && this.currentCard != null) {
            int half;
            int turnX = (half = this.width >> 1) - 40;
            int top = 0;
            // Unless twoLine is set, a header shows the current turn and the next turn on either
            // side of a separator. Entries then start below it.
            if(!this.twoLine) {
               battleScreen.paintPanel(graphics, 13, turnX, 0 + (this.lineHeight >> 1) - 6, Graphics.TOP | Graphics.LEFT);
               turnX += 18;
               MainCanvas.drawBitmapText(graphics, String.valueOf(this.currentCard.turn), turnX, 0 + (this.lineHeight >> 1) + 1 - (MainCanvas.charHeight((byte)0) >> 1), 0, Graphics.TOP | Graphics.LEFT);
               String separator = "--";
               MainCanvas.drawBitmapText(graphics, separator, half - (MainCanvas.baseFont.stringWidth(separator) >> 1), 0 + (this.lineHeight >> 1) - (MainCanvas.charHeight((byte)0) >> 1), 0, Graphics.TOP | Graphics.LEFT);
               int nextX = half + 40;
               MainCanvas.drawBitmapText(graphics, String.valueOf(this.currentCard.turn + 1), nextX, 0 + (this.lineHeight >> 1) + 1 - (MainCanvas.charHeight((byte)0) >> 1), 0, Graphics.TOP | Graphics.RIGHT);
               int iconX = nextX - MainCanvas.textWidth((byte)0, String.valueOf(this.currentCard.turn + 1));
               iconX += 8;
               battleScreen.paintPanel(graphics, 13, iconX, 0 + (this.lineHeight >> 1) - 6, Graphics.TOP | Graphics.RIGHT);
               top = this.lineHeight;
            }

            int rowY = top;
            int columnX = 1;

            for(int index = 0; index < this.lines.length; ++index) {
               int cellX = columnX;
               // Entries fill two columns of four, with index 3 moving the next one to the right
               // half. Each row has an icon, the line text, and room for effects after two
               // characters.
               this.lineIcons[index].drawWithAnchor(graphics, cellX, rowY + (this.lineHeight >> 1) - 6, Graphics.TOP | Graphics.LEFT);
               cellX += 28;
               MainCanvas.drawBitmapText(graphics, this.lines[index], cellX, rowY + (this.lineHeight >> 1) - (MainCanvas.charHeight((byte)0) >> 1), 0, Graphics.TOP | Graphics.LEFT);
               int effectX = cellX + (MainCanvas.charsWidth((byte)0, 2) + 2);
               // When the tick code has chosen a cursor, painting spawns a bouncing marker and a
               // "+value" text effect. It then clears the cursor and zeroes the value so the next
               // reveal moves on to the following entry.
               if(index == this.cursor) {
                  Sprite2 arrow;
                  (arrow = new Sprite2(battleScreen.attackMarker)).phase = 0;
                  arrow.setOffset(effectX, rowY + (this.lineHeight >> 1) - 3 - (battleScreen.attackMarker.cellHeight >> 1));
                  this.effects.addElement(arrow);
                  Sprite2 bonus;
                  (bonus = Sprite2.createText(new StringBuffer().append("+").append(this.values[index]).toString(), -1, (byte)0)).setOffset(effectX + MainCanvas.charsWidth((byte)0, 1), rowY + (this.lineHeight >> 1) + (MainCanvas.charHeight((byte)0) >> 1));
                  this.effects.addElement(bonus);
                  this.cursor = -1;
                  this.values[index] = String.valueOf(0);
               }

               rowY += this.lineHeight;
               if(index == 3) {
                  columnX = half;
                  rowY = top;
               }
            }

            int size = this.effects.size();

            for(int index = 0; index < size; ++index) {
               Sprite2 effect;
               // Effects still in state 0 bob with half the blink phase; the others are drawn at
               // their own position.
               if((effect = (Sprite2)this.effects.elementAt(index)).state == 0) {
                  effect.draw(graphics, 0, -(this.blinkPhase >> 1));
               } else {
                  effect.draw(graphics, 0, effect.position);
               }
            }
         }
         break;
      }
      default:
         break;
      }

      graphics.translate(-x, -y);
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Returns the widest string in pixels, measured in the bitmap font when bitmap is set and in
    * baseFont otherwise. A null or empty array gives 0.
    */
   private static int maxTextWidth(String[] texts, boolean bitmap) {
      if(texts == null) {
         return 0;
      } else {
         int widest = 0;
         int length = texts.length;

         for(int index = 0; index < length; ++index) {
            int textWidth;
            if(bitmap) {
               textWidth = MainCanvas.textWidth((byte)0, texts[index]);
            } else {
               textWidth = MainCanvas.baseFont.stringWidth(texts[index]);
            }

            if(textWidth > widest) {
               widest = textWidth;
            }
         }

         return widest;
      }
   }

   /**
    * Fills a box without its four corner pixels by drawing two overlapping rectangles. Example: a
    * 10 by 6 box becomes a 10 by 4 strip plus an 8 by 6 strip. Boxes 2 pixels tall or less are
    * filled plainly.
    */
   public static void fillBox(Graphics graphics, int x, int y, int w, int h) {
      if(h <= 2) {
         graphics.fillRect(x, y, w, h);
      } else {
         graphics.fillRect(x, y + 1, w, h - 2);
         graphics.fillRect(x + 1, y, w - 2, h);
      }

   }

   // Fills a box with a gradient, then tiles its border edges and draws the corner pieces.
   public static void paintFrame(Graphics graphics, int x, int y, int w, int h, int edges, int baseColor, int gradientColor, int shadeLevel, int steps, int divisor, int bands, int corners, boolean marks) {
      // A divisor or band count of 0 draws nothing, and -1 picks 4 or 12. Gradient bands start 4
      // pixels in from each edge whose bit is clear.
      if(divisor != 0 && bands != 0) {
         int requestedDivisor = divisor;
         if(divisor == -1) {
            divisor = 4;
         }

         if(bands == -1) {
            bands = 12;
         }

         Sprite2 tiles = battleScreen.hoverMarker;
         int topY = y;
         if((edges & 1) == 0) {
            topY += 4;
         }

         int bottomY = y + h;
         if((edges & 2) == 0) {
            bottomY -= 4;
         }

         // The base colour fills the whole box inside a clip, so gradient bands and edge tiles
         // cannot spill past it.
         graphics.setClip(x, y, w, h);
         graphics.setColor(baseColor);
         graphics.fillRect(x, y, w, h);
         if(gradientColor != baseColor) {
            int span;
            // Bands share a quarter of the height by default. Example: h 200 gives span 50 and
            // 4-pixel bands, while h 60 gives span 15 and 1-pixel bands. Divisor 100 forces 12
            // one-pixel bands.
            int bandHeight = (span = h / divisor) / bands;
            if(bands > span) {
               bands = span;
               bandHeight = 1;
            }

            if(divisor == 100) {
               bands = 12;
               bandHeight = 1;
            }

            for(int band = 0; band < bands; ++band) {
               // Band i blends gradientColor toward baseColor by i out of bands, and the result is
               // then faded by shadeLevel out of 5, so the bands shade away from the edge.
               graphics.setColor(BattleScreen.blendColor(BattleScreen.blendColor(gradientColor, baseColor, band, bands), baseColor, shadeLevel, 5));
               graphics.fillRect(x, topY, w, bandHeight);
               // The bottom edge mirrors the bands only when a divisor of 4 was asked for
               // directly, not when -1 defaulted to it.
               if(divisor == 4 && requestedDivisor != -1) {
                  graphics.fillRect(x, bottomY, w, bandHeight);
               }

               topY += bandHeight;
               bottomY -= bandHeight;
            }
         }

         if(edges != 15) {
            boolean left = (edges & 4) == 0;
            boolean right = (edges & 8) == 0;
            boolean top = (edges & 1) == 0;
            boolean bottom = (edges & 2) == 0;
            // The tile count leaves out the two corner cells, adds one for a partial cell, and
            // adds one for each side edge that has no corner tile. Example: w 100 with 8-pixel
            // tiles gives 12 - 2 + 1 = 11 when both sides are drawn; the clip trims the last tile.
            int tilesAcross = w / tiles.cellWidth - 2;
            if(w % tiles.cellWidth != 0) {
               ++tilesAcross;
            }

            if(!left) {
               ++tilesAcross;
            }

            if(!right) {
               ++tilesAcross;
            }

            int tilesDown = h / tiles.cellHeight - 2;
            if(h % tiles.cellHeight != 0) {
               ++tilesDown;
            }

            if(!top) {
               ++tilesDown;
            }

            if(!bottom) {
               ++tilesDown;
            }

            int tileX = x;
            if(left) {
               tileX += tiles.cellWidth;
            }

            int bottomTileY = y + h - tiles.cellHeight;

            for(int index = 0; index < tilesAcross; ++index) {
               if(top) {
                  tiles.drawFrame(graphics, 1, tileX, y, 0);
               }

               if(bottom) {
                  tiles.drawFrame(graphics, 6, tileX, bottomTileY, 0);
               }

               tileX += tiles.cellWidth;
            }

            int tileY = y;
            if(top) {
               tileY += tiles.cellHeight;
            }

            int rightTileX = x + w - tiles.cellWidth;

            for(int index = 0; index < tilesDown; ++index) {
               if(left) {
                  tiles.drawFrame(graphics, 3, x, tileY, 0);
               }

               if(right) {
                  tiles.drawFrame(graphics, 4, rightTileX, tileY, 0);
               }

               tileY += tiles.cellHeight;
            }

            // The clip is widened to the full screen so the corner tiles and marks can draw at the
            // box edges.
            graphics.setClip(0, 0, battleScreen.screenWidth, battleScreen.screenHeight);
            if(left && top) {
               tiles.drawFrame(graphics, 0, x, y, 0);
            }

            if(right && top) {
               tiles.drawFrame(graphics, 2, rightTileX, y, 0);
            }

            if(left && bottom) {
               tiles.drawFrame(graphics, 5, x, bottomTileY, 0);
            }

            if(right && bottom) {
               tiles.drawFrame(graphics, 7, rightTileX, bottomTileY, 0);
            }

            // Marks sit at the middle of each drawn side, half a margin or half a padding in from
            // the edge.
            if(marks) {
               if(top) {
                  battleScreen.frames[1].drawWithAnchor(graphics, x + (w >> 1), y + (margin >> 1), Graphics.VCENTER | Graphics.HCENTER);
               }

               if(bottom) {
                  battleScreen.frames[6].drawWithAnchor(graphics, x + (w >> 1), y + h - (margin >> 1), Graphics.VCENTER | Graphics.HCENTER);
               }

               if(left) {
                  battleScreen.frames[3].drawWithAnchor(graphics, x + (padding >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
               }

               if(right) {
                  battleScreen.frames[4].drawWithAnchor(graphics, x + w - (padding >> 1), y + (h >> 1), Graphics.VCENTER | Graphics.HCENTER);
               }
            }
         }

         if(corners != 15) {
            boolean topLeft = (corners & 4) == 0;
            boolean topRight = (corners & 8) == 0;
            boolean bottomLeft = (corners & 1) == 0;
            boolean bottomRight = (corners & 2) == 0;
            // Corner pieces sit outside the box: the top ones hang above its top edge and the
            // bottom ones below its bottom edge.
            if(topLeft) {
               battleScreen.cornerSet.drawFrame(graphics, 0, x, y, Graphics.BOTTOM | Graphics.LEFT);
            }

            if(topRight) {
               battleScreen.cornerSet.drawFrame(graphics, 1, x + w, y, Graphics.BOTTOM | Graphics.RIGHT);
            }

            if(bottomLeft) {
               battleScreen.cornerSet.drawFrame(graphics, 2, x, y + h, Graphics.TOP | Graphics.LEFT);
            }

            if(bottomRight) {
               battleScreen.cornerSet.drawFrame(graphics, 3, x + w, y + h, Graphics.TOP | Graphics.RIGHT);
            }
         }

      }
   }
}

/*
 * Draws solid color fills, image regions with one of eight transforms, and outlined text through
 * the Graphics wrapper. drawTile keeps one TILE_SIZE solid tile per color in tileCache and stamps
 * it across a rectangle under a temporary clip. drawImageTransformed normally passes the region
 * and transform to drawImageRegion. When rotationEnabled is set, it instead computes the anchor
 * offsets itself, clips to the destination and draws the whole image so that only the region
 * shows. The clip is saved before each change and restored afterwards, and drawing exceptions are
 * caught and passed to Console.warn.
 */
package unnamed;

import java.util.Hashtable;

public final class ImageRenderer {
    // 镜像旋转
    public static final int[][] ORIENTATIONS = new int[][] {
        new int[] { 0, 1, 2, 3, 4, 5, 6, 7 },
        new int[] { 1, 0, 3, 2, 5, 4, 7, 6 },
        new int[] { 2, 3, 0, 1, 6, 7, 4, 5 },
        new int[] { 3, 2, 1, 0, 7, 6, 5, 4 },
        new int[] { 4, 6, 5, 7, 0, 2, 1, 3 },
        new int[] { 5, 7, 4, 6, 1, 3, 0, 2 },
        new int[] { 6, 4, 7, 5, 2, 0, 3, 1 },
        new int[] { 7, 5, 6, 4, 3, 1, 2, 0 }
    };
    public static boolean smoothing = true;
    // 瓷砖大小
    public static int TILE_SIZE = 16;
    // 是否使用 drawRotated 代替 drawRegion
    public static boolean rotationEnabled = false;

    // 按颜色缓存的填充瓷砖
    private static Hashtable tileCache = new Hashtable();

    /**
     * @param _width 宽
     * @param _height 高
     * @param _color 颜色
     * @return 纯色图片
     */
    private static Image createSolidTile(final int _width, final int _height, final int _color) {
        int[] m_data = new int[_width * _height];
        for(int m_i = 0; m_i < m_data.length; m_i++) {
            m_data[m_i] = _color;
        }
        return Image.createRGBImage(m_data, _width, _height, true);
    }

    /** 清理缓存 */
    public static void clearCache() {
        tileCache.clear();
    }

    /** 图片填充 */
    public static void drawTile(final Graphics _graphics, final int _color, final int _x, final int _y, final int _width, final int _height) {
        // Tiles are cached by color only, so a tile built before TILE_SIZE changes keeps its old
        // size until clearCache runs.
        final Integer colorKey = new Integer(_color);
        // 获取瓷砖
        Image m_description = (Image)tileCache.get(colorKey);
        // 生成瓷砖
        if(m_description == null) {
            m_description = createSolidTile(TILE_SIZE, TILE_SIZE, _color);
            tileCache.put(colorKey, m_description);
        }
        // 缓存剪贴区域
        final int rectWidth = _graphics.getClipWidth();
        final int rectHeight = _graphics.getClipHeight();
        final int rectX = _graphics.getClipX();
        final int rectY = _graphics.getClipY();
        // 纵向排列 N 个
        final int ROWS = _height / TILE_SIZE + (_height % TILE_SIZE == 0 ? 0 : 1);
        // 横向排列 N 个
        final int COLUMN = _width / TILE_SIZE + (_width % TILE_SIZE == 0 ? 0 : 1);
        // 填充矩形 与剪贴重合
        _graphics.setClip(_x, _y, _width, _height);
        // Row and column counts round up so partial tiles cover the edges: a 40-pixel height with
        // 16-pixel tiles gives 2 + 1 = 3 rows, and the clip trims the last row to 8 pixels.
        for(int r = 0; r < ROWS; r++) {
            for(int c = 0; c < COLUMN; c++) {
                _graphics.drawImage(m_description, TILE_SIZE * c + _x, TILE_SIZE * r + _y, 0);
            }
        }
        // 恢复为正常剪贴区域
        _graphics.replaceClip(rectX, rectY, rectWidth, rectHeight);
    }

    /** 图片 */
    public static final void drawImage(final Graphics _graphics, final Image _image, final int _color, final int _x, final int _y, final int _angle) {
        if(_image != null) try {
            // Passes the full image with transform 0, so drawImageTransformed finds no clipping
            // and, unless rotationEnabled is set, makes a plain drawImage call with the anchor in
            // _angle.
            drawImageTransformed(_graphics, _image, 0, 0, _image.getWidth(), _image.getHeight(), 0, _x, _y, _angle);
        } catch (final Exception error) {
            Console.warn("图片绘制异常", error);
        }
    }

    /** 图片 */
    public static final void drawImageTransformed(final Graphics _graphics, final Image _image, final int _x, final int _y, final int _width, final int _height, final int _transform, final int _x2, final int _y2, final int _angle) {
        // A width or height of -1 selects the whole image, and a larger request is clamped to what
        // remains past the origin: W = 64, _x = 48 and _width = 32 give 16. isClipped is true
        // whenever the region is not the whole image, and it decides whether the clip is touched.
        if(_image != null) try {
            // 图片宽高
            final int W = _image.getWidth(), H = _image.getHeight();
            // 计算裁剪区宽
            final int desiredWidth = _width == -1 ? W : _width > (W - _x) ? W - _x : _width;
            // 计算裁剪区高
            final int desiredHeight = _height == -1 ? H : _height > (H - _y) ? H - _y : _height;
            // 裁剪标记
            final boolean isClipped = _x != 0 || _y != 0 || desiredWidth != W || desiredHeight != H;
            if(rotationEnabled) {
                final FrameRenderer renderProxy = GraphicsFactory.create(_graphics);
                int dy = 0, dx = 0;
                // Transforms 4 to 7 swap the axes, so the anchor offsets use the region's height
                // as its drawn width: a 16 × 32 region with transform 5 and anchor 40 gives dx =
                // -32 and dy = -16.
                final boolean swapsAxes = _transform >= 4 && _transform <= 7;
                final int anchorWidth = swapsAxes ? desiredHeight : desiredWidth;
                final int anchorHeight = swapsAxes ? desiredWidth : desiredHeight;
                // Reads _angle with the Anchor bit values; any value without a case, such as 16 or
                // 64, leaves dx and dy at 0 and draws as top-left.
                switch(_angle) {
                    // 左上角
                    case 20:
                        dy = 0;
                        dx = 0;
                        break;
                    // 上中
                    case 17:
                        dy = 0;
                        dx = -(anchorWidth >> 1);
                        break;
                    // 右上角
                    case 24:
                        dy = 0;
                        dx = -anchorWidth;
                        break;
                    // 左下角
                    case 36:
                        dy = -anchorHeight;
                        dx = 0;
                        break;
                    // 下中
                    case 33:
                        dy = -anchorHeight;
                        dx = -(anchorWidth >> 1);
                        break;
                    // 右下角
                    case 40:
                        dy = -anchorHeight;
                        dx = -anchorWidth;
                        break;
                    // 中部
                    case 3:
                        dy = -(anchorHeight >> 1);
                        dx = -(anchorWidth >> 1);
                        break;
                }
                int CLIP_X = 0, CLIP_Y = 0, CLIP_WIDTH = 0, CLIP_HEIGHT = 0;
                // 如果需要裁剪
                if(isClipped) {
                    CLIP_X = _graphics.getClipX();
                    CLIP_Y = _graphics.getClipY();
                    CLIP_WIDTH = _graphics.getClipWidth();
                    CLIP_HEIGHT = _graphics.getClipHeight();
                    // 根据使用的 rotate 方法进行对应的裁剪
                    switch(_transform) {
                        // 不交换宽高
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            _graphics.setClip(_x2 + dx, _y2 + dy, desiredWidth, desiredHeight);
                            break;
                        // 交换宽高
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            // Transforms 4 to 7 swap axes, so the clip size is swapped too and
                            // the offsets are taken from the swapped size.
                            _graphics.setClip(_x2 + dx, _y2 + dy, desiredHeight, desiredWidth);
                            break;
                    }
                }
                // Each case draws the whole image and shifts its origin back by the region's
                // offset inside the image, so the region starts at (_x2 + dx, _y2 + dy). Depending
                // on the case, that offset is measured from the near edge (_x, _y) or from the far
                // edge (W - _x - desiredWidth, H - _y - desiredHeight). A _transform outside 0 to
                // 7 draws nothing.
                switch(_transform) {
                    case 0:
                        // 从 _x, _y 绘制到_x + dx, _y + dy
                        _graphics.drawImage(_image, _x2 - _x + dx, _y2 - _y + dy, 20);
                        break;
                    case 1:
                        renderProxy.drawRotated(_image, _x2 - _x + dx, _y2 + -(H - _y - desiredHeight) + dy, 20, 16384);
                        break;
                    case 2:
                        renderProxy.drawRotated(_image, _x2 + -(W - _x - desiredWidth) + dx, _y2 - _y + dy, 20, 8192);
                        break;
                    case 3:
                        renderProxy.drawRotated(_image, _x2 + -(W - _x - desiredWidth) + dx, _y2 + -(H - _y - desiredHeight) + dy, 20, 180);
                        break;
                    case 4:
                        renderProxy.drawRotated(_image, _x2 - _y + dx, _y2 - _x + dy, 20, 8462);
                        break;
                    case 5:
                        renderProxy.drawRotated(_image, _x2 + -(H - _y - desiredHeight) + dx, _y2 - _x + dy, 20, 270);
                        break;
                    case 6:
                        renderProxy.drawRotated(_image, _x2 - _y + dx, _y2 + -(W - _x - desiredWidth) + dy, 20, 90);
                        break;
                    case 7:
                        renderProxy.drawRotated(_image, _x2 + -(H - _y - desiredHeight) + dx, _y2 + -(W - _x - desiredWidth) + dy, 20, 8282);
                        break;
                }
                // 恢复成正常剪贴区域
                if(isClipped) _graphics.replaceClip(CLIP_X, CLIP_Y, CLIP_WIDTH, CLIP_HEIGHT);
            } else if(isClipped || _transform != 0){
                // Without rotationEnabled, any cut region or transform goes to drawImageRegion
                // with the clamped size, and the anchor is passed on unchanged.
                _graphics.drawImageRegion(_image, _x, _y, desiredWidth, desiredHeight, _transform, _x2, _y2, _angle);
            // 没有裁剪和变换
            } else {
                _graphics.drawImage(_image, _x2, _y2, _angle);
            }
        } catch (final Exception error) {
            Console.warn("图片绘制异常", error);
        }
    }

    /** 绘制文本 */
    public static void drawText(final Graphics _graphics, final String _text, final int _x, final int _y, final int _angle, final int _borderColor, final int _textColor, int _borderType) {
        // A negative border color skips the outline. The border bits reuse the Anchor values 16
        // top, 8 right, 32 bottom and 4 left. The value 60 draws four one-pixel offset copies, and
        // a mask containing 8 and 32 but not all four draws only a +1, +1 shadow. Otherwise each
        // set bit adds its own side, so 24 gives top and right copies.
        if(_borderColor >= 0) {
            _graphics.setColor(_borderColor);
            // 四边都有描边
            if((_borderType & 0x3c) == 60) {
                _graphics.drawString(_text, _x, _y - 1, _angle);
                _graphics.drawString(_text, _x + 1, _y, _angle);
                _graphics.drawString(_text, _x, _y + 1, _angle);
                _graphics.drawString(_text, _x - 1, _y, _angle);            
            // 右下阴影
            } else if((_borderType & 0x28) == 40) {
                _graphics.drawString(_text, _x + 1, _y + 1, _angle);
            } else {
                // 上
                if((_borderType & 0x10) == 16) {
                    _graphics.drawString(_text, _x, _y - 1, _angle);
                }
                // 右
                if((_borderType & 8) == 8) {
                    _graphics.drawString(_text, _x + 1, _y, _angle);
                }
                // 下
                if((_borderType & 0x20) == 32) {
                    _graphics.drawString(_text, _x, _y + 1, _angle);
                }
                // 左
                if((_borderType & 4) == 4) {
                    _graphics.drawString(_text, _x - 1, _y, _angle);
                }
            }
        }
        // Draws the text last, in _textColor, so it covers the outline copies.
        _graphics.setColor(_textColor);
        _graphics.drawString(_text, _x, _y, _angle);
    }

    /**
     * @param _width 结果宽
     * @param _height 结果高
     * @param _stride 扫描线长
     * @param _x 原始宽
     * @param _y 原始高
     * @param _source 原始数据
     * @return 像素
     */
    public static int[] resample(final int _width, final int _height, final int _stride, final int _x, final int _y, final int[] _source) {
        // Nearest-neighbor scaling: output pixel (x, y) reads source column x × _x / _width from
        // row y × _y / _height, and each row starts at row × _stride. Shrinking a 4-wide row to 2
        // reads columns 0 and 2. _source must hold at least (_y - 1) × _stride + _x entries.
        int[] result = new int[_width * _height];
        for(int y = 0; y < _height; y++) {
            int cursor = y * _width;
            int C = y * _y / _height * _stride;
            for(int x = 0; x < _width; x++) {
                result[cursor + x] = _source[C + (x * _x / _width)];
            }
        }
        return result;
    }

}

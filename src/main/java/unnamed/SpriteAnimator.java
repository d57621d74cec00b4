/*
 * Loads packed byte animation data into static per-set tables, then draws each frame by looking up
 * every part's source rectangle and blitting it through GameCanvas. loadData only fills one set
 * slot, so the outer arrays framePartData, animInfo, frameDurations, frameIndex, frameTick and
 * partRects must already be allocated; otherwise the exception is swallowed and nothing loads.
 * drawAnimation draws the current frame and advances looping counters that are shared by every
 * caller of the same set and animation. drawEffects plays up to four one-shot effects queued by
 * addEffect and frees each slot after its last frame. Load and draw errors are silently ignored.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator
{
	/**
	 * Per set, six-byte rectangles read by drawPart: x low, x high, y low, y high, width, height,
	 * all unsigned.
	 */
	public static byte[][][] partRects;

	/** 动画元信息: [set][anim][0=帧数, 1=部件数+标志位] */
	public static byte[][][] animInfo;

	/** 帧/部件数据: [set][anim][frame][part] = [标志位(可选), rectIndex, x, y] */
	public static byte[][][][][] framePartData;

	/** 帧时长: [set][anim][frame] */
	public static byte[][][] frameDurations;

	/** 精灵表图片数组，按精灵表索引 */
	public static Image[] sheetImages;

	public static byte playerFrame;
	public static byte playerFrameTick;

	// ==================== 动画播放状态 ====================

	/** 每个动画的当前帧索引: [set][anim] */
	public static byte[][] frameIndex;

	/** 每个动画的当前帧计时器: [set][anim] */
	public static byte[][] frameTick;

	// ==================== 效果系统 ====================

	public static byte playerAnim = -1;
	public static byte playerState = -1;
	public static byte playerDirection = 2;
	public static int playerX = -1;
	public static int playerY = -1;
	public static int stateTicks;
	public static boolean loopAnimation;

	/**
	 * Four parallel effect slots, where a slot is free when effectAnimSet is -1. The arrays start
	 * at 0, which counts as occupied, so clearEffects must run before addEffect can use any slot.
	 */
	public static byte[] effectAnimSet = new byte[4];
	public static byte[] effectAnim = new byte[4];
	public static int[] effectX = new int[4];
	public static int[] effectY = new int[4];
	public static byte[] effectFrame = new byte[4];
	public static short[] effectTick = new short[4];

	// ==================== 摄像机 ====================

	public static int cameraX;
	public static int cameraY;
	public static int viewWidth;
	public static int viewHeight;
	public static int mapPixelWidth;
	public static int mapPixelHeight;

	public static Random random = null;

	/** 构造函数：初始化屏幕尺寸和随机数生成器 */
	public SpriteAnimator()
	{
		// The view size is copied once from GameCanvas at construction.
		viewWidth = GameCanvas.screenWidth;
		viewHeight = GameCanvas.screenHeight;
		random = new Random();
	}

	/**
	 * 添加效果到第一个空闲槽位
	 * @param animSet    精灵表索引
	 * @param animIndex  动画索引
	 * @param x          世界坐标X
	 * @param y          世界坐标Y
	 */
	public static void addEffect(byte animSet, byte animIndex, int x, int y)
	{
		// Takes the first free slot; if all four are busy, the effect is dropped without notice.
		for (int i = 0; i < effectAnimSet.length; i++)
		{
			if (effectAnimSet[i] != -1)
			{
				continue;
			}

			effectAnimSet[i] = animSet;
			effectAnim[i] = animIndex;
			effectFrame[i] = 0;
			effectTick[i] = 0;
			effectX[i] = x;
			effectY[i] = y;
			break;
		}
	}

	/** 清空所有效果槽位 */
	public static void clearEffects()
	{
		for (int i = 0; i < effectAnimSet.length; i++)
		{
			effectAnimSet[i] = -1;
		}
	}

	/**
	 * Bounds are inclusive, so a point with px equal to rx2 counts as inside.
	 */
	public static boolean pointInRect(int px, int py, int rx1, int ry1, int rx2, int ry2)
	{
		if ((px >= rx1) && (px <= rx2) && (py >= ry1) && (py <= ry2))
		{
			return true;
		}
		return false;
	}

	/**
	 * The test is inclusive, so rectangles that only share an edge (aRight equal to bLeft) count
	 * as overlapping.
	 */
	public static boolean rectOverlaps(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom)
	{
		if ((aRight >= bLeft) && (bRight >= aLeft) && (aBottom >= bTop) && (bBottom >= aTop))
		{
			return true;
		}
		return false;
	}

	// ==================== 数据加载 ====================

	/**
	 * 从字节数组加载动画数据
	 * @param setIndex  动画组索引
	 * @param data      二进制数据
	 */
	public final static void loadData(int setIndex, byte[] data)
	{
		try
		{
			int offset = 0;
			// The animation count is the first byte, read unsigned (0 to 255). Each animation then
			// has a frame-count byte and a flags byte. The low six bits of the flags give the part
			// count. Bit 0x40 adds a leading flip byte to each part. Bit 0x80 omits the per-frame
			// duration bytes. For example, flags 0xC3 means three four-byte parts per frame, with
			// every frame lasting 1 tick.
			int animCount = data[offset++] & 0x00FF;

			framePartData[setIndex] = new byte[animCount][][][];
			animInfo[setIndex] = new byte[animCount][2];
			frameDurations[setIndex] = new byte[animCount][];
			// Loading a set resets its playback counters to frame 0, tick 0.
			frameIndex[setIndex] = new byte[animCount];
			frameTick[setIndex] = new byte[animCount];

			for (int a = 0; a < animCount; a++)
			{
				// The frame count is a signed byte, so a value above 127 is negative, and the
				// array allocation throws; the set is then left partly loaded.
				animInfo[setIndex][a][0] = data[offset++];
				animInfo[setIndex][a][1] = data[offset++];

				int partCount = animInfo[setIndex][a][1] & 0x3F;
				frameDurations[setIndex][a] = new byte[animInfo[setIndex][a][0]];
				framePartData[setIndex][a] = new byte[animInfo[setIndex][a][0]][partCount][];

				for (int f = 0; f < animInfo[setIndex][a][0]; f++)
				{
					if ((animInfo[setIndex][a][1] & 0x80) == 0)
					{
						frameDurations[setIndex][a][f] = data[offset++];
					}
					else
					{
						frameDurations[setIndex][a][f] = 1;
					}

					for (int p = 0; p < partCount; p++)
					{
						if ((animInfo[setIndex][a][1] & 0x40) == 64)
						{
							framePartData[setIndex][a][f][p] = new byte[4];

							for (int k = 0; k < 4; k++)
							{
								framePartData[setIndex][a][f][p][k] = data[offset++];
							}
						}
						else
						{
							framePartData[setIndex][a][f][p] = new byte[3];

							for (int k = 0; k < 3; k++)
							{
								framePartData[setIndex][a][f][p][k] = data[offset++];
							}
						}
					}
				}
			}

			// The rectangle table follows the last animation, and its count is read unsigned.
			int rectCount = data[offset++] & 0x00FF;
			partRects[setIndex] = new byte[rectCount][6];

			for (int r = 0; r < rectCount; r++)
			{
				for (int k = 0; k < 6; k++)
				{
					partRects[setIndex][r][k] = data[offset++];
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	// ==================== 动画播放和绘制 ====================

	public final void drawFrame(Graphics g, int spriteSheetIndex, int clipIndex, int animSet, int animIndex, int screenX, int screenY, int frame)
	{
		drawPart(g, spriteSheetIndex, clipIndex, animSet, animIndex, screenX, screenY, frame, true);
	}

	public final void drawFrameAt(Graphics g, int animSet, int animIndex, int screenX, int screenY, int frame)
	{
		drawPart(g, -1, -1, animSet, animIndex, screenX, screenY, frame, false);
	}

	private static void drawPart(Graphics g, int spriteSheetIndex, int clipIndex, int animSet, int animIndex, int screenX, int screenY, int frame, boolean useClipped)
	{
		try
		{
			int partCount = animInfo[animSet][animIndex][1] & 0x3F;
			boolean hasFlipInfo = (animInfo[animSet][animIndex][1] & 0x40) == 64;

			for (int p = 0; p < partCount; p++)
			{
				int dataIndex = 0;
				boolean flipH = false;
				boolean flipV = false;

				// Flip byte bit 0 flips horizontally and bit 1 vertically. Skipping this byte
				// moves rectIndex, x and y from positions 0 to 2 up to positions 1 to 3.
				if (hasFlipInfo)
				{
					if ((framePartData[animSet][animIndex][frame][p][0] & 1) == 1)
					{
						flipH = true;
					}
					dataIndex++;

					if ((framePartData[animSet][animIndex][frame][p][0] & 2) == 2)
					{
						flipV = true;
					}
				}

				int rectIndex = framePartData[animSet][animIndex][frame][p][dataIndex++] & 0x00FF;

				// A part whose rectangle index is past the end of this set's table is skipped
				// rather than drawn.
				if (rectIndex <= partRects[animSet].length - 1)
				{
					byte offsetX = framePartData[animSet][animIndex][frame][p][dataIndex++];
					byte offsetY = framePartData[animSet][animIndex][frame][p][dataIndex];

					// Coordinates are little-endian 16-bit values, so bytes 0x10 and 0x01 give 16
					// + 256 = 272.
					int clipX = (partRects[animSet][rectIndex][0] & 0xFF) + ((partRects[animSet][rectIndex][1] & 0xFF) << 8);
					int clipY = (partRects[animSet][rectIndex][2] & 0xFF) + ((partRects[animSet][rectIndex][3] & 0xFF) << 8);
					int clipW = partRects[animSet][rectIndex][4] & 0xFF;
					int clipH = partRects[animSet][rectIndex][5] & 0xFF;

					if (useClipped)
					{
						// Offsets are subtracted, so a positive offset moves the part left or up
						// from screenX and screenY. The clipped path uses GameCanvas.frameImages
						// indexed by sheet, while the other path uses sheetImages indexed by
						// animSet.
						GameCanvas.drawFrameClipped(g, GameCanvas.frameImages[spriteSheetIndex], spriteSheetIndex, clipIndex, screenX - offsetX, screenY - offsetY, clipX, clipY, clipW, clipH, flipH, flipV);
					}
					else
					{
						GameCanvas.drawFrame(g, sheetImages[animSet], screenX - offsetX, screenY - offsetY, clipX, clipY, clipW, clipH, flipH, flipV);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void drawEffects(Graphics g, int spriteSheetIndex, int clipIndex, boolean useClipped)
	{
		for (int i = 0; i < effectAnimSet.length; i++)
		{
			if (effectAnimSet[i] != -1)
			{
				if (useClipped)
				{
					// World positions minus the camera give screen coordinates.
					drawFrame(g, spriteSheetIndex, clipIndex, effectAnimSet[i], effectAnim[i], effectX[i] - cameraX, effectY[i] - cameraY, effectFrame[i]);
				}
				else
				{
					drawFrameAt(g, effectAnimSet[i], effectAnim[i], effectX[i] - cameraX, effectY[i] - cameraY, effectFrame[i]);
				}

				(effectTick[i])++;

				// With a duration of 3, ticks count 1, 2, 3, and the frame advances on the third
				// draw. Reaching the frame count frees the slot, so effects play only once.
				if (effectTick[i] >= frameDurations[effectAnimSet[i]][effectAnim[i]][effectFrame[i]])
				{
					(effectFrame[i])++;
					effectTick[i] = 0;

					if (effectFrame[i] >= animInfo[effectAnimSet[i]][effectAnim[i]][0])
					{
						effectAnimSet[i] = -1;
					}
				}
			}
		}
	}

	public final void drawAnimation(Graphics g, int animSet, int animIndex, int screenX, int screenY)
	{
		// Always takes the unclipped path, drawing from sheetImages[animSet].
		drawAndAdvance(g, -1, -1, animSet, animIndex, screenX, screenY, false);
	}

	private final void drawAndAdvance(Graphics g, int spriteSheetIndex, int clipIndex, int animSet, int animIndex, int screenX, int screenY, boolean useClipped)
	{
		try
		{
			if (useClipped)
			{
				drawFrame(g, spriteSheetIndex, clipIndex, animSet, animIndex, screenX, screenY, frameIndex[animSet][animIndex]);
			}
			else
			{
				drawFrameAt(g, animSet, animIndex, screenX, screenY, frameIndex[animSet][animIndex]);
			}

			(frameTick[animSet][animIndex])++;

			// After the last frame, the index wraps to 0 so the animation loops. Because the
			// counters are per set and animation, drawing the same animation twice in one update
			// advances it twice.
			if (frameTick[animSet][animIndex] == frameDurations[animSet][animIndex][frameIndex[animSet][animIndex]])
			{
				(frameIndex[animSet][animIndex])++;
				frameTick[animSet][animIndex] = 0;

				if (frameIndex[animSet][animIndex] == animInfo[animSet][animIndex][0])
				{
					frameIndex[animSet][animIndex] = 0;
				}
			}
		}
		catch (Exception e)
		{
		}
	}
}

/*
 * Keeps one static list of effect records, shared by every instance, and draws each one every
 * frame at offsets from a shared origin. Callers set the origin with setOrigin, append records
 * with addEffect, and call drawEffects once per frame. drawEffects draws each record according to
 * its kind and counts down its remaining frames until the record is dropped.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectRenderer
{
	/**
	 * Indices into a shape's five points; each entry is joined to the next one, and the last entry
	 * is joined back to the first.
	 */
	public static byte[] pattern = {0, 1, 2, 3, 4, 0, 2, 4, 1, 3};

	public static byte[][][] shapeTable = {
			{
				{-10, 0}, {-3, 9}, {8, 6}, {8, -6}, {-3, -9}
			}, {
				{-8, 0}, {-2, 8}, {6, 5}, {6, -5}, {-2, -7}
			}, {
				{-5, 0}, {-1, 5}, {4, 3}, {4, -3}, {-1, -5}
			}, {
				{-2, 0}, {-1, 2}, {2, 1}, {2, -1}, {-1, -2}
			}
	};

	private static int originX;
	private static int originY;

	/**
	 * Each record uses fx[0] as its kind and fx[1] as its remaining frames. fx[2..3] and fx[4..5]
	 * are start and end offsets from the origin. fx[6] is the last drawing argument for kinds 0
	 * and 1, or a style for kind 6. fx[7] is a palette row.
	 */
	private static int[][] effects = new int[0][];

	public static int[][] palette = {
			{-16764673, -16718593}, {-16711900, -5702220}
	};

	public boolean alternate = false;

	public static void setOrigin(int x, int y)
	{
		EffectRenderer.originX = x;
		EffectRenderer.originY = y;
	}

	public static void addEffect(int[] fx)
	{
		int n = effects.length;
		effects = GameUtil.resize(effects, n, 1);
		effects[n] = fx;
	}

	public final void drawEffects(Graphics g)
	{
		// Walks backwards so that dropping record i does not shift any record that is still to be
		// visited.
		for (int i = effects.length - 1; i >= 0; i--)
		{
			int[] fx = effects[i];
			// An expired effect is removed only while Config.loading is false. Otherwise its
			// counter in fx[1] just keeps decreasing.
			if (!Config.loading && fx[1] <= 0)
			{
				effects = GameUtil.resize(effects, i, -1);
				continue;
			}
			switch (fx[0])
			{
				case 0:
				{
					GameUtil.fillShape(g, originX + fx[2], originY + fx[3], originX + fx[4], originY + fx[5], fx[6]);
					break;
				}
				case 1:
				{
					GameUtil.drawBurst(g, originX + fx[2], originY + fx[3], originX + fx[4], originY + fx[5], 5, 12, 5, fx[6]);
					break;
				}
				case 3:
				{
					int fx0 = originX + fx[2];
					int fy0 = originY + fx[3];
					// As fx[1] counts down from 4 to 1, this picks shapes 0 to 3 in turn, so fx[1]
					// must stay within 1..4 for this kind.
					int t = 4 - fx[1];
					byte[][] shape = shapeTable[t];
					for (int p = 0; p < pattern.length; p++)
					{
						int x0 = fx0 + shape[pattern[p]][0];
						int y0 = fy0 + shape[pattern[p]][1];
						int x1 = fx0 + shape[pattern[(p + 1) % pattern.length] % shape.length][0];
						int y1 = fy0 + shape[pattern[(p + 1) % pattern.length] % shape.length][1];
						GameUtil.drawBurst(g, x0, y0, x1, y1, 3, 5, 3, 268435455);
					}
					break;
				}
				case 6:
				{
					int fx0 = originX + fx[2];
					int fy0 = originY + fx[3];
					int fx1 = originX + fx[4];
					int fy1 = originY + fx[5];
					// Without alternate, both palette entries are drawn as bursts. With it, style
					// 2 gets one pass and other styles get none. Style 2 or alternate also adds a
					// fill in the second entry.
					int count = alternate ? fx[6] == 2 ? 1 : 0 : 2;
					for (int c = 0; c < count; c++)
					{
						GameUtil.drawBurst(g, fx0, fy0, fx1, fy1, fx[6] == 3 ? 8 : 5, fx[6] == 3 ? 18 : 12, fx[6] == 3 ? 10 : 5, palette[fx[7]][c]);
					}
					if (fx[6] == 2 || alternate)
					{
						GameUtil.fillShape(g, fx0, fy0, fx1, fy1, palette[fx[7]][1]);
					}
					break;
				}
				default:
				{
					break;
				}
			}
			fx[1]--;
		}
	}
}

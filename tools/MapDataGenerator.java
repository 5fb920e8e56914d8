import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the synthetic city that MapData loads: segments.dat, nodes.dat, add_nodes.dat,
 * add_names.dat, streets.dat and rivers.dat in src/main/resources. Each 64 by 64 tile holds a
 * small street grid, with diagonal streets and streets that run on into the next tile, sized so
 * that buildCellIndex puts no more segments into a tile than MainMenu.cellDensity allows.
 * Run from the project's root: java tools/MapDataGenerator.java
 */
public class MapDataGenerator
{
	static final int SEGMENTS = 5901;
	static final int NODES = 3619;
	static final int ADD_NODE_BYTES = 1664;
	static final int STREET_BYTES = 12840;
	static final int[] RIVER_POINTS = {30, 26, 24};
	static final int TILE = 64;
	// Line positions inside a tile; a tile with k lines uses the first k, so neighbours share them.
	static final int[] OFFSETS = {4, 36, 20, 52, 12, 44, 28, 60};
	static final int MAX_STREET = 10;
	static final Charset CP1251 = Charset.forName("windows-1251");

	static final String[] BASES = {
		"Авиаторов", "Алмазова", "Астахова", "Баумана", "Белинского", "Батурина", "Вавилова",
		"Васнецова", "Веселова", "Водников", "Гагарина", "Гоголя", "Горького", "Грибоедова",
		"Герцена", "Данилова", "Державина", "Добролюбова", "Достоевского", "Ермака", "Есенина",
		"Ефремова", "Жуковского", "Журавлева", "Железнодорожников", "Зорге", "Зеленина", "Зодчих",
		"Изобретателей", "Ильинского", "Королева", "Кольцова", "Крылова", "Куприна", "Ломоносова",
		"Лермонтова", "Левитана", "Лескова", "Маяковского", "Менделеева", "Мичурина", "Мира",
		"Минина", "Некрасова", "Невского", "Нахимова", "Новаторов", "Островского", "Огарева",
		"Олимпийцев", "Пушкина", "Павлова", "Пирогова", "Победы", "Попова", "Репина", "Радищева",
		"Рылеева", "Рабочих", "Суворова", "Строителей", "Сеченова", "Сурикова", "Толстого",
		"Тургенева", "Тимирязева", "Текстильщиков", "Ушакова", "Ударников", "Учителей", "Фрунзе",
		"Филимонова", "Фонвизина", "Халтурина", "Хлебникова", "Художников", "Циолковского",
		"Цветаевой", "Целинников", "Чехова", "Чкалова", "Чайковского", "Чернышевского",
		"Шолохова", "Шишкина", "Шевченко", "Щорса", "Щепкина", "Щукина", "Энтузиастов",
		"Эйлера", "Энергетиков", "Юности", "Юрьева", "Юннатов", "Яблочкова", "Яковлева",
		"Ярцева"
	};
	static final String[] TITLES = {
		"Академика ", "Генерала ", "Маршала ", "Адмирала ", "Профессора ", "Героя ", "Летчика ",
		"Капитана ", "Писателя ", "Доктора ", "Инженера ", "Художника "
	};
	static final String[] DATES = {"1 Мая", "8 Марта", "9 Января", "12 Апреля", "23 Февраля", "40 лет Победы"};

	static int[][] density;
	static Map<Long, Integer> nodeIds = new HashMap<Long, Integer>();
	static List<int[]> nodes = new ArrayList<int[]>();
	// Each edge: start node, end node, kind (0 across, 1 down, 2 diagonal), and the y of a line
	// across or the x of a line down.
	static List<int[]> edges = new ArrayList<int[]>();
	static int[][] used;

	public static void main(String[] args) throws IOException
	{
		Random random = new Random(2005);
		density = readDensity(Paths.get("src/main/java/MainMenu.java"));
		int rows = density.length, columns = density[0].length;
		used = new int[rows][columns];
		int[][] kx = new int[rows][columns], ky = new int[rows][columns];

		// Each tile's own grid takes three quarters of its slots; the rest joins it to its
		// neighbours, where a segment takes a slot in both tiles.
		for(int r = 0; r < rows; r++)
			for(int c = 0; c < columns; c++)
				if(density[r][c] > 0)
				{
					int target = Math.max(1, density[r][c] * 3 / 4);
					for(int a = 1; a <= 8; a++)
						for(int b = 1; b <= 8; b++)
							if(3 * a * b - 2 * a - 2 * b + 1 >= target && (kx[r][c] == 0 || a * b < kx[r][c] * ky[r][c]
									|| (a * b == kx[r][c] * ky[r][c] && Math.abs(a - b) < Math.abs(kx[r][c] - ky[r][c]))))
							{
								kx[r][c] = a;
								ky[r][c] = b;
							}
					tileGrid(r, c, kx[r][c], ky[r][c], target);
				}
		for(int r = 0; r < rows; r++)
			for(int c = 0; c < columns; c++)
			{
				if(c + 1 < columns && kx[r][c + 1] > 0)
					for(int b = 0; b < Math.min(ky[r][c], ky[r][c + 1]); b++)
						addEdge(r, c, r, c + 1, maxOffset(kx[r][c]), OFFSETS[b], TILE + minOffset(kx[r][c + 1]), OFFSETS[b], 0);
				if(r + 1 < rows && ky[r + 1][c] > 0)
					for(int a = 0; a < Math.min(kx[r][c], kx[r + 1][c]); a++)
						addEdge(r, c, r + 1, c, OFFSETS[a], maxOffset(ky[r][c]), OFFSETS[a], TILE + minOffset(ky[r + 1][c]), 1);
			}

		// Drops diagonals, spread over the map, until the segment count fits.
		List<int[]> diagonals = new ArrayList<int[]>();
		for(int[] e : edges)
			if(e[2] == 2)
				diagonals.add(e);
		int surplus = edges.size() - SEGMENTS;
		if(surplus < 0 || surplus > diagonals.size())
			throw new IllegalStateException("segments: " + edges.size());
		for(int n = 0; n < surplus; n++)
			edges.remove(diagonals.get((int) ((long) n * diagonals.size() / surplus)));

		List<List<int[]>> streets = buildStreets();
		List<String[]> names = pickNames(streets.size(), random);
		Collections.shuffle(streets, random);

		// Segments in street order; nodes numbered as the segments first use them.
		List<int[]> segments = new ArrayList<int[]>();
		for(List<int[]> street : streets)
			segments.addAll(street);
		int[] number = new int[nodes.size()];
		Arrays.fill(number, -1);
		List<int[]> nodeOrder = new ArrayList<int[]>();
		for(int[] e : segments)
			for(int k = 0; k < 2; k++)
				if(number[e[k]] < 0)
				{
					number[e[k]] = nodeOrder.size();
					nodeOrder.add(nodes.get(e[k]));
				}
		if(nodeOrder.size() > NODES)
			throw new IllegalStateException("nodes: " + nodeOrder.size());

		// Bent segments: every so many straight segments of 16 pixels or more get two points.
		List<Integer> eligible = new ArrayList<Integer>();
		for(int i = 0; i < segments.size(); i++)
			if(segments.get(i)[2] < 2 && length(segments.get(i)) >= 16)
				eligible.add(i);
		int blocks = ADD_NODE_BYTES / 8;
		boolean[] flagged = new boolean[segments.size()];
		for(int n = 0; n < blocks; n++)
			flagged[eligible.get((int) ((long) n * eligible.size() / blocks))] = true;

		ByteArrayOutputStream segmentOut = new ByteArrayOutputStream();
		ByteArrayOutputStream addNodeOut = new ByteArrayOutputStream();
		int first = 0;
		for(int s = 0; s < streets.size(); s++)
		{
			int width = streetWidth(streets.get(s).get(0));
			for(int k = 0; k < streets.get(s).size(); k++)
			{
				int i = first + k;
				int start = number[segments.get(i)[0]], end = number[segments.get(i)[1]];
				segmentOut.write((k == 0 ? 0x80 : 0) | (width << 5) | (flagged[i] ? 0x08 : 0) | ((start >> 11) & 0x03));
				segmentOut.write((start >> 3) & 0xFF);
				segmentOut.write(((start & 0x07) << 5) | ((end >> 8) & 0x1F));
				segmentOut.write(end & 0xFF);
				if(flagged[i])
				{
					int[] p = nodes.get(segments.get(i)[0]), q = nodes.get(segments.get(i)[1]);
					int bendX = segments.get(i)[2] == 1 ? 3 : 0, bendY = segments.get(i)[2] == 0 ? 3 : 0;
					addNodeOut.write(i >> 5);
					addNodeOut.write(((i & 0x1F) << 3) | 1);
					for(int t = 1; t <= 2; t++)
						writePoint(addNodeOut, p[0] + (q[0] - p[0]) * t / 3 + bendX, p[1] + (q[1] - p[1]) * t / 3 + bendY);
				}
			}
			first += streets.get(s).size();
		}

		ByteArrayOutputStream nodeOut = new ByteArrayOutputStream();
		for(int n = 0; n < NODES; n++)
		{
			// Nodes that no segment names repeat the first one.
			int[] p = nodeOrder.get(n < nodeOrder.size() ? n : 0);
			writePoint(nodeOut, p[0], p[1]);
		}

		ByteArrayOutputStream streetOut = new ByteArrayOutputStream();
		for(String[] name : names)
		{
			byte[] text = name[0].getBytes(CP1251);
			streetOut.write((Integer.parseInt(name[1]) << 5) | text.length);
			streetOut.write(text, 0, text.length);
		}

		ByteArrayOutputStream riverOut = new ByteArrayOutputStream();
		for(int river = 0; river < RIVER_POINTS.length; river++)
		{
			int count = RIVER_POINTS[river];
			riverOut.write(count >> 8);
			riverOut.write(count & 0xFF);
			for(int n = 0; n < count; n++)
			{
				double t = (double) n / (count - 1);
				if(river == 0)
					writePoint(riverOut, (int) (40 + t * 1960), (int) (1240 - t * 160 + 50 * Math.sin(t * 14)));
				else
				if(river == 1)
					writePoint(riverOut, (int) (700 + 45 * Math.sin(t * 11)), (int) (80 + t * 1120));
				else
					writePoint(riverOut, (int) (1250 + t * 760), (int) (420 + t * 260 + 35 * Math.sin(t * 9)));
			}
		}

		Path out = Paths.get("src/main/resources");
		Files.createDirectories(out);
		Files.write(out.resolve("segments.dat"), segmentOut.toByteArray());
		Files.write(out.resolve("nodes.dat"), nodeOut.toByteArray());
		Files.write(out.resolve("add_nodes.dat"), addNodeOut.toByteArray());
		Files.write(out.resolve("add_names.dat"), new byte[0]);
		Files.write(out.resolve("streets.dat"), streetOut.toByteArray());
		Files.write(out.resolve("rivers.dat"), riverOut.toByteArray());
		System.out.println(segments.size() + " segments, " + nodeOrder.size() + " nodes, " + streets.size() + " streets, "
				+ addNodeOut.size() + " bytes of bends, " + streetOut.size() + " bytes of names, " + riverOut.size() + " bytes of rivers");
	}

	static int[][] readDensity(Path source) throws IOException
	{
		String text = new String(Files.readAllBytes(source), "UTF-8");
		Matcher table = Pattern.compile("cellDensity = new byte\\[\\]\\[\\] \\{(.*?)\\};", Pattern.DOTALL).matcher(text);
		if(!table.find())
			throw new IllegalStateException("no cellDensity in " + source);
		List<int[]> rows = new ArrayList<int[]>();
		Matcher row = Pattern.compile("\\{([^{}]*)\\}").matcher(table.group(1));
		while(row.find())
		{
			String[] cells = row.group(1).split(",");
			int[] values = new int[cells.length];
			for(int n = 0; n < cells.length; n++)
				values[n] = Integer.parseInt(cells[n].trim());
			rows.add(values);
		}
		return rows.toArray(new int[0][]);
	}

	static int minOffset(int count)
	{
		int min = TILE;
		for(int n = 0; n < count; n++)
			min = Math.min(min, OFFSETS[n]);
		return min;
	}

	static int maxOffset(int count)
	{
		int max = 0;
		for(int n = 0; n < count; n++)
			max = Math.max(max, OFFSETS[n]);
		return max;
	}

	// Lays the tile's grid lines and at most target of its segments: across, then down, then
	// diagonals.
	static void tileGrid(int r, int c, int kx, int ky, int target)
	{
		int[] xs = Arrays.copyOf(OFFSETS, kx), ys = Arrays.copyOf(OFFSETS, ky);
		Arrays.sort(xs);
		Arrays.sort(ys);
		for(int kind = 0; kind < 3; kind++)
			for(int b = 0; b < ky; b++)
				for(int a = 0; a < kx; a++)
					if(used[r][c] < target)
					{
						if(kind == 0 && a + 1 < kx)
							addEdge(r, c, r, c, xs[a], ys[b], xs[a + 1], ys[b], 0);
						if(kind == 1 && b + 1 < ky)
							addEdge(r, c, r, c, xs[a], ys[b], xs[a], ys[b + 1], 1);
						if(kind == 2 && a + 1 < kx && b + 1 < ky)
							addEdge(r, c, r, c, xs[a], ys[b], xs[a + 1], ys[b + 1], 2);
					}
	}

	// Adds a segment between two points given inside tile (r, c), if both tiles have a slot left.
	static void addEdge(int r, int c, int r2, int c2, int x1, int y1, int x2, int y2, int kind)
	{
		int[] slots = (r == r2 && c == c2) ? new int[] {r, c} : new int[] {r, c, r2, c2};
		for(int n = 0; n < slots.length; n += 2)
			if(used[slots[n]][slots[n + 1]] >= density[slots[n]][slots[n + 1]])
				return;
		for(int n = 0; n < slots.length; n += 2)
			used[slots[n]][slots[n + 1]]++;
		int ax = c * TILE + x1, ay = r * TILE + y1, bx = c * TILE + x2, by = r * TILE + y2;
		edges.add(new int[] {node(ax, ay), node(bx, by), kind, kind == 0 ? ay : ax});
	}

	static int node(int x, int y)
	{
		Long key = Long.valueOf(x * 4096L + y);
		Integer id = nodeIds.get(key);
		if(id == null)
		{
			id = Integer.valueOf(nodes.size());
			nodeIds.put(key, id);
			nodes.add(new int[] {x, y});
		}
		return id.intValue();
	}

	static int length(int[] e)
	{
		int[] p = nodes.get(e[0]), q = nodes.get(e[1]);
		return Math.max(Math.abs(p[0] - q[0]), Math.abs(p[1] - q[1]));
	}

	// A street is a walk along segments not yet taken, each starting where the last one ends,
	// going straight on where it can, of at most MAX_STREET segments. Walks start at the nodes
	// with an odd number of segments left first, so fewer streets are needed.
	static List<List<int[]>> buildStreets()
	{
		List<List<int[]>> around = new ArrayList<List<int[]>>();
		for(int n = 0; n < nodes.size(); n++)
			around.add(new ArrayList<int[]>());
		for(int[] e : edges)
		{
			around.get(e[0]).add(e);
			around.get(e[1]).add(e);
		}
		Map<int[], Boolean> taken = new IdentityHashMap<int[], Boolean>();
		List<List<int[]>> streets = new ArrayList<List<int[]>>();
		for(int pass = 0; pass < 2; pass++)
			for(int start = 0; start < nodes.size(); start++)
				while(left(around.get(start), taken) > 0 && (pass == 1 || left(around.get(start), taken) % 2 == 1))
				{
					List<int[]> street = new ArrayList<int[]>();
					int at = start, kind = -1;
					while(street.size() < MAX_STREET && left(around.get(at), taken) > 0)
					{
						int[] next = null;
						for(int[] e : around.get(at))
							if(!taken.containsKey(e) && (next == null || e[2] == kind))
								next = e;
						taken.put(next, Boolean.TRUE);
						int to = next[0] == at ? next[1] : next[0];
						street.add(new int[] {at, to, next[2], next[3]});
						at = to;
						kind = next[2];
					}
					streets.add(street);
				}
		return streets;
	}

	static int left(List<int[]> list, Map<int[], Boolean> taken)
	{
		int count = 0;
		for(int[] e : list)
			if(!taken.containsKey(e))
				count++;
		return count;
	}

	// Width 0 (drawn at every zoom level) for the first line of every third tile row and column,
	// 1 for the other first lines, 2 for the rest of the grid, 3 for diagonals.
	static int streetWidth(int[] e)
	{
		if(e[2] == 2)
			return 3;
		int offset = e[3] % TILE, tile = e[3] / TILE;
		if(offset != OFFSETS[0])
			return 2;
		return tile % 3 == 0 ? 0 : 1;
	}

	// Names with suffixes 1-7 (" ул." ... " пр-д"), sorted by their CP1251 bytes so that each
	// first letter has one slice, digits first; their records fill exactly STREET_BYTES.
	static List<String[]> pickNames(int count, Random random)
	{
		List<String[]> plain = new ArrayList<String[]>(), titled = new ArrayList<String[]>();
		for(String base : BASES)
			for(int suffix = 1; suffix < 8; suffix++)
			{
				plain.add(new String[] {base, String.valueOf(suffix)});
				for(String title : TITLES)
					titled.add(new String[] {title + base, String.valueOf(suffix)});
			}
		List<String[]> names = new ArrayList<String[]>();
		for(String date : DATES)
			for(int suffix = 1; suffix < 4; suffix++)
				names.add(new String[] {date, String.valueOf(suffix)});
		for(int n = 1; n < 10; n++)
			names.add(new String[] {n + "-я Линия", "0"});
		Collections.shuffle(plain, random);
		Collections.shuffle(titled, random);
		for(int n = 0; names.size() < count * 3 / 5; n++)
			names.add(plain.get(n));
		int next = 0;
		while(names.size() < count)
			names.add(titled.get(next++));
		int diff = STREET_BYTES;
		for(String[] name : names)
			diff -= 1 + name[0].length();
		// Swaps titled names for longer or shorter unused ones until the bytes add up.
		for(int n = count - 1; diff != 0; n--)
		{
			int old = names.get(n)[0].length();
			for(int m = next; m < titled.size(); m++)
			{
				int change = titled.get(m)[0].length() - old;
				if(change != 0 && Math.abs(change) <= Math.abs(diff) && (change > 0) == (diff > 0))
				{
					names.set(n, titled.get(m));
					titled.set(m, titled.get(next++));
					diff -= change;
					break;
				}
			}
		}
		Collections.sort(names, (a, b) -> {
			byte[] x = a[0].getBytes(CP1251), y = b[0].getBytes(CP1251);
			for(int n = 0; n < Math.min(x.length, y.length); n++)
				if(x[n] != y[n])
					return (x[n] & 0xFF) - (y[n] & 0xFF);
			return x.length != y.length ? x.length - y.length : a[1].compareTo(b[1]);
		});
		return names;
	}

	static void writePoint(ByteArrayOutputStream out, int x, int y)
	{
		out.write(x >> 4);
		out.write(((x & 0x0F) << 4) | (y >> 8));
		out.write(y & 0xFF);
	}
}

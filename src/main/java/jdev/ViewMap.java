package jdev;

import java.util.Vector;

/**
 * Finds paths over the walkable tiles of a map (below 2), round the tiles blocked for the search.
 */
final class ViewMap {
	/** Nodes {x, y, index of the parent in closed} still to visit, and those visited. */
	Vector open;
	Vector closed;
	/** The steps {x, y} from the start (left out) to the target. */
	Vector result;
	private byte[][] tiles;
	private boolean[][] blocked;

	ViewMap(byte[][] tiles) {
		this.tiles = tiles;
		this.blocked = new boolean[tiles.length][tiles.length > 0 ? tiles[0].length : 0];
		this.open = new Vector();
		this.closed = new Vector();
		this.result = new Vector();
	}

	final void block(int x, int y) {
		if (inside(x, y))
			this.blocked[y][x] = true;
	}

	final void unblock(int x, int y) {
		if (inside(x, y))
			this.blocked[y][x] = false;
	}

	private boolean inside(int x, int y) {
		return y >= 0 && y < this.tiles.length && x >= 0 && x < this.tiles[y].length;
	}

	/**
	 * A shortest path, breadth first. The target may be a blocked tile (an actor walks up to
	 * whom it follows), but not a wall; with no way there the result stays empty.
	 */
	final void findPath(int startX, int startY, int targetX, int targetY, byte[][] directions) {
		// Open, closed and result are not emptied here; new steps go in front of what result
		// holds.
		boolean[][] seen = new boolean[this.tiles.length][this.tiles[0].length];
		// The start is not checked against walls or blocks.
		seen[startY][startX] = true;
		this.open.addElement(new int[] { startX, startY, -1 });
		while (this.open.size() > 0) {
			int[] node = (int[]) this.open.elementAt(0);
			this.open.removeElementAt(0);
			this.closed.addElement(node);
			if (node[0] == targetX && node[1] == targetY) {
				// The start's parent is -1, so it is left out; inserting at the front orders the
				// steps from the start.
				while (node[2] >= 0) {
					// Coordinates must fit a byte.
					this.result.insertElementAt(new byte[] { (byte) node[0], (byte) node[1] }, 0);
					node = (int[]) this.closed.elementAt(node[2]);
				}
				return;
			}
			for (int d = 0; d < directions.length; d += 1) {
				int x = node[0] + directions[d][0];
				int y = node[1] + directions[d][1];
				// Tiles 0 and 1 are walkable.
				if (inside(x, y) && !seen[y][x] && this.tiles[y][x] < 2
						&& (!this.blocked[y][x] || x == targetX && y == targetY)) {
					// Marked when queued, so each tile enters open once.
					seen[y][x] = true;
					// The parent is the node just moved to closed.
					this.open.addElement(new int[] { x, y, this.closed.size() - 1 });
				}
			}
		}
	}
}

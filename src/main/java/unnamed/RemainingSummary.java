/*
 * Reports how much queue work is left as JSON, for one task or for the whole queue. For one task
 * it walks the model's items itself; otherwise it reads the model's precomputed count, total and
 * speed. Either way buildRemainingNode formats sizes and ETA, and describeRemaining turns that
 * node back into one line of text.
 */
package unnamed;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * Scoped queue remaining helpers for MCP tool outputs.
 */
public final class RemainingSummary
{
	static final class Totals
	{
		long items = 0;
		long bytes = 0;
		double speed = 0;
		boolean truncated = false;
	}

	public static ObjectNode remainingJson(Integer taskId)
	{
		AppContext app = AppContext.getInstance();
		SortableTableModel model = app.queueModel;
		// With no queue model the result is zero items and zero bytes, with no speed or ETA keys.
		if (model == null)
			return buildRemainingNode(0L, 0L, 0.0, false);

		// Refreshes calculatedCount, calculatedTotal and speed, which the whole-queue branch reads
		// below.
		model.recalculateTotals();

		long items;
		long bytes;
		double speed;
		boolean truncated;

		if (taskId != null)
		{
			Totals totals = computeTotals(model, taskId);
			items = totals.items;
			bytes = totals.bytes;
			// If no running item of the task reports a positive speed, the model's overall speed
			// is used so an ETA can still be given.
			speed = totals.speed > 0 ? totals.speed : model.speed;
			truncated = totals.truncated;
		}
		else
		{
			items = model.calculatedCount;
			bytes = model.calculatedTotal;
			speed = model.speed;
			// The model's count is capped, so reaching the limit is read as possibly more items
			// than counted.
			truncated = items >= SortableTableModel.MAX_CALCULATION_LIMIT;
		}

		return buildRemainingNode(items, bytes, speed, truncated);
	}

	private static ObjectNode buildRemainingNode(long items, long bytes, double speed, boolean truncated)
	{
		ObjectNode node = JsonResponses.getMapper().createObjectNode();
		node.put("remaining_items", items);
		String sizeText = ComboHistory.formatSize(bytes);
		if (truncated)
			sizeText += "+";
		node.put("remaining_size", sizeText);
		if (truncated)
			node.put("remaining_items_truncated", true);
		if (speed > 0)
		{
			// Speed and ETA appear only when speed is positive, which also keeps the division
			// below from dividing by zero. Example: 1000 bytes at 100.0 bytes per second gives
			// formatDuration(10.0).
			node.put("avg_speed", ComboHistory.formatSize(Math.round(speed)) + "/s");
			String eta = ComboHistory.formatDuration((double) bytes / speed);
			if (truncated)
				eta += "+";
			node.put("eta", eta);
		}
		return node;
	}

	public static String describeRemaining(ObjectNode remaining)
	{
		// A null node, or one without remaining_items, yields an empty string so callers can
		// append it unconditionally.
		if (remaining == null || !remaining.has("remaining_items"))
			return "";

		StringBuilder sb = new StringBuilder();
		sb.append(remaining.get("remaining_items").asLong());
		if (remaining.path("remaining_items_truncated").asBoolean(false))
			sb.append('+');
		sb.append(" item");
		// Plural unless the count is exactly 1: 1 gives "1 item", 0 gives "0 items", and a
		// truncated 5 gives "5+ items".
		if (remaining.get("remaining_items").asLong() != 1)
			sb.append('s');
		sb.append(", ").append(remaining.path("remaining_size").asText("0B")).append(" remaining");

		if (remaining.has("avg_speed"))
			sb.append(", ").append(remaining.get("avg_speed").asText());
		if (remaining.has("eta"))
			sb.append(", ETA ").append(remaining.get("eta").asText());

		return sb.toString();
	}

	private static Totals computeTotals(SortableTableModel model, Integer taskId)
	{
		Totals totals = new Totals();
		List<QueueItem> items = model.items;
		if (items == null)
			return totals;

		for (int i = 0; i < items.size(); i++)
		{
			// Counting stops at the limit, so at most MAX_CALCULATION_LIMIT items are counted.
			if (totals.items >= SortableTableModel.MAX_CALCULATION_LIMIT)
				break;

			QueueItem item = items.get(i);
			// Only items of the requested task count; null slots are skipped.
			if (item == null || !taskId.equals(item.taskId))
				continue;

			short status = item.status;
			// Finished items, whether failed or successful, are not remaining.
			if (status == QueueItem.STATUS_FAILED || status == QueueItem.STATUS_SUCCESS)
				continue;

			totals.items++;
			// Speeds of running items are summed, so two items at 50 and 70 give 120.
			if (status == QueueItem.STATUS_RUNNING)
			{
				double speed = item.speed();
				if (speed > 0)
					totals.speed += speed;
			}

			// Items counted here still add to the item count but contribute no bytes.
			if (isNonTransferable(item))
				continue;

			long doneBytes = item.remainingBytes(model);
			// A negative value from remainingBytes means no usable size, so the item adds no
			// bytes.
			if (doneBytes < 0)
				continue;

			totals.bytes += doneBytes - item.baseBytes;
		}

		if (totals.items >= SortableTableModel.MAX_CALCULATION_LIMIT)
			totals.truncated = true;

		return totals;
	}

	// Failed items and the listed task kinds carry no byte count
	private static boolean isNonTransferable(QueueItem item)
	{
		// An item with a blocking task adds no bytes, whatever its kind.
		if (item.blockingTask() != null)
			return true;

		int kind = item.kind;
		return kind == 17
			|| kind == 12
			|| kind == 2
			|| kind == 9
			|| kind == 11
			|| kind == 10
			|| kind == 7;
	}

}

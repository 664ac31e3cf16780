/*
 * Records the actions that undo or finish a transaction. undo runs the undo actions newest first,
 * emptying the queue as it goes. commit discards the undo actions, then runs the commit actions
 * oldest first. close calls undo, so in try-with-resources anything not yet committed is rolled
 * back; after a commit, close finds no undo actions left to run.
 */
package egr.eai.impl.basket.pricing;

import java.util.ArrayDeque;

final class TransactionLog implements AutoCloseable {
    private final ArrayDeque<Runnable> m_undoOps;
    private final ArrayDeque<Runnable> m_commitOps;

    TransactionLog() {
        m_undoOps = new ArrayDeque<>();
        m_commitOps = new ArrayDeque<>();
    }

    @Override
    public void close() {
        undo();
    }

    void onUndo(Runnable action) {
        m_undoOps.addLast(action);
    }

    void onCommit(Runnable action) {
        m_commitOps.addLast(action);
    }

    void undo() {
        for (Runnable r; (r = m_undoOps.pollLast()) != null;) {
            r.run();
        }
    }

    void commit() {
        m_undoOps.clear();
        for (Runnable r; (r = m_commitOps.pollFirst()) != null;) {
            r.run();
        }
    }
}

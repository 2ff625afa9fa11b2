package se.obvonia.android.mobitime.payment.Activities;

import java.util.ArrayList;
import java.util.List;

import se.obvonia.android.mobitime.payment.Models.CardSession;

public class PaymentActivity {

    /**
     * Newest first; each session appears at most once, and nothing caps the length.
     */
    private static final List<CardSession> recentCardSessions = new ArrayList<>();

    /**
     * Keeps a card session that was paid with, newest first, for the payment choice to offer again.
     */
    public static synchronized void addRecentCardSession(CardSession cardSession) {
        // Walks backwards so that a removal does not shift entries not yet checked.
        for (int i = recentCardSessions.size() - 1; i >= 0; i--) {
            if (recentCardSessions.get(i).session.equals(cardSession.session)) {
                recentCardSessions.remove(i);
            }
        }
        recentCardSessions.add(0, cardSession);
    }

    /**
     * Returns a copy, so callers can iterate it without holding the class lock.
     */
    public static synchronized List<CardSession> getRecentCardSessions() {
        return new ArrayList<>(recentCardSessions);
    }
}

/*
 * Holds a card list reply: the cards sit under result and are reached as getResult().getCards(),
 * with no setters for either level.
 */
package wip.android.nowlive.rest.model;

import java.util.List;

import wip.android.nowlive.util.FindBugsSuppressWarnings;

/**
 * Model for JSON card list response
 */
@SuppressWarnings("UnusedDeclaration")
@FindBugsSuppressWarnings("UWF_UNWRITTEN_FIELD")
public class CardListResponse {
    private Result result;

    public Result getResult() {
        return result;
    }

    public static class Result {
        private List<Card> cards;

        /**
         * Nothing here assigns cards, so this returns null, not an empty list, unless the reply
         * filled it.
         */
        public List<Card> getCards() {
            return cards;
        }
    }
}

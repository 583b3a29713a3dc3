package app.template;

import java.util.List;

import com.alsator.template.valueObjects.ContainerChatbotMessage;

/**
 * Posted work dispatching on kind: 6 ends a chatbot message's "thinking" state (first is the
 * ContainerChatbotMessage, second the ChatbotAnswerView showing it), 7 scrolls a PageView's list
 * to its last row (first is the PageView, second the rows).
 */
public final class DelayedAction implements Runnable {
   public final Object first;
   public final Object second;
   public final int kind;

   public DelayedAction(Object first, Object second, int kind) {
      this.first = first;
      this.second = second;
      this.kind = kind;
   }

   @Override
   public void run() {
      // Kinds other than 6 and 7 do nothing.
      switch (kind) {
         case 6: {
            ContainerChatbotMessage message = (ContainerChatbotMessage) first;
            ChatbotAnswerView view = (ChatbotAnswerView) second;
            message.answered = false;
            // The next command moves the conversation on to the next question.
            if (message.nextCommand != null) {
               // Passing false runs the command, rather than asking whether it can run.
               message.nextCommand.execute(null, false);
            }
            // Setting the same message again lays the view out with its content instead of the
            // thinking indicator; a view reused for another message is left alone.
            if (view.getContainer() == message) {
               view.setContainer(message);
            }
            break;
         }
         case 7: {
            PageView page = (PageView) first;
            List<?> rows = (List<?>) second;
            // The last index is size minus one. Five rows select row 4, and an empty list passes
            // -1.
            page.get_viewTable().setSelection(rows.size() - 1);
            break;
         }
      }
   }
}

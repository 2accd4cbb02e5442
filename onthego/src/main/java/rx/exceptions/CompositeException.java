/*
 * Collects several throwables into one runtime exception. It flattens nested composites, drops
 * repeats and turns null entries into NullPointerExceptions. getCause lazily links the collected
 * exceptions and their own cause chains into one chain under a CompositeExceptionCausalChain head,
 * so code that only follows getCause still sees every error. All of the printStackTrace overloads
 * go through the PrintStreamOrWriter wrappers, build the full text in a StringBuilder and write it
 * with one call under the target's lock.
 */
package rx.exceptions;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An Exception that represents 1 or more other exceptions.
 */
public final class CompositeException extends RuntimeException {

    private static final long serialVersionUID = 3026362227162912146L;

    /**
     * Unmodifiable and in first-seen order. It is empty when the given collection is empty.
     */
    public final List<Throwable> exceptions;
    public final String message;
    
    /**
     * Null until getCause first runs, after which it holds the cached chain head.
     */
    public Throwable cause = null;
    
    /** Head of the causal chain built by {@link #getCause()}. */
    public static final class CompositeExceptionCausalChain extends RuntimeException {
        private static final long serialVersionUID = 3875212506787802066L;
        /**
         * Returned by getMessage of every chain head. Because the field is static and not final,
         * changing it affects all instances.
         */
        public static String MESSAGE = "Chain of Causes for CompositeException In Order Received =>";
        @Override
        public String getMessage() {
            return MESSAGE;
        }
    }

    public CompositeException(Collection<? extends Throwable> errors) {
        this(null, errors);
    }
    
    public CompositeException(String messagePrefix, Collection<? extends Throwable> errors) {
        // The LinkedHashSet drops repeats while keeping insertion order. Throwable does not
        // override equals, so only the same instance counts as a repeat, and two separate
        // NullPointerExceptions are both kept.
        Set<Throwable> deDupedExceptions = new LinkedHashSet<Throwable>();
        List<Throwable> _exceptions = new ArrayList<Throwable>();
        if (errors != null) {
            for (Throwable ex : errors) {
                if (ex instanceof CompositeException) {
                    // A nested composite contributes its already flattened list, so nesting never
                    // survives: [a, composite(b, c), a] becomes [a, b, c].
                    deDupedExceptions.addAll(((CompositeException) ex).getExceptions());
                } else if (ex != null) {
                    deDupedExceptions.add(ex);
                } else {
                    deDupedExceptions.add(new NullPointerException());
                }
            }
        } else {
            deDupedExceptions.add(new NullPointerException());
        }
        _exceptions.addAll(deDupedExceptions);
        this.exceptions = Collections.unmodifiableList(_exceptions);
        // The count is taken after de-duplication. For example, [a, b, a, null] keeps a, b and one
        // new NullPointerException, giving "3 exceptions occurred. ".
        this.message = exceptions.size() + " exceptions occurred. ";
    }

    /**
     * RxJava's own operators build the exception from an array; a null array gives one
     * NullPointerException, as a null collection does.
     */
    public CompositeException(Throwable... errors) {
        this(null, errors == null ? null : Arrays.asList(errors));
    }

    public List<Throwable> getExceptions() {
        return exceptions;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public synchronized Throwable getCause() {
       // Built once and cached in cause. The method is synchronized so concurrent callers get the same
       // chain.
       if (this.cause == null) {
           Throwable head = new CompositeExceptionCausalChain();
           Set<Throwable> seenCauses = new HashSet<Throwable>();
           Throwable next = head;
           
           for (Throwable t : this.exceptions) {
               // An exception listed earlier, or already reached as another one's cause, is
               // skipped rather than attached twice.
               if (!seenCauses.contains(t)) {
            	   seenCauses.add(t);
               } else {
                   continue;
               }
               for (Throwable inner : this.getListOfCauses(t)) {
                   if (!seenCauses.contains(inner)) {
                      seenCauses.add(inner);
                   } else {
                	  // If any cause of t was already seen, t's chain would lead back into the
                	  // chain built so far. A fresh marker exception is attached in place of t
                	  // instead.
                	  t = new RuntimeException("Duplicate found in causal chain so cropping to prevent loop ...");
                   }
               }     
               
               // initCause fails if the cause is already set
               try {
                   next.initCause(t);
               } catch (Throwable ignorable) {
            	   
               }
               
               // Steps to the end of what is actually attached, past t's own causes, so the next
               // exception is attached after them.
               while (next.getCause() != null) {
                   next = next.getCause();
               }
           }
           
           this.cause = head;
       }
       
       return this.cause;
    }
    
    public final List<Throwable> getListOfCauses(Throwable throwable) {
        List<Throwable> causes = new ArrayList<Throwable>();
        // Walks getCause from the first cause down to the deepest. For example, t caused by c1
        // caused by c2 gives [c1, c2], and a throwable with no cause gives an empty list.
        Throwable next = throwable.getCause();
        
        if (next == null) {
            return causes;
        }

        while(true) {
            causes.add(next);
            
            if (next.getCause() == null) {
                break;
            }
            
            next = next.getCause();
        }
        
        return causes;
    }

    /** Abstraction over PrintStream and PrintWriter. */
    public abstract static class PrintStreamOrWriter {

        public abstract void println(Object o);
        /**
         * Returns the object to synchronize on, so a whole trace is written without interleaving
         * with other writers of the same target.
         */
        public abstract Object lock();
    }

    public static class WrappedPrintStream extends PrintStreamOrWriter {
        public final PrintStream printStream;

        public WrappedPrintStream(PrintStream stream) {
            this.printStream = stream;
        }

        @Override public void println(Object o) {
            printStream.println(o);
        }

        @Override public Object lock() {
            return printStream;
        }
    }

    public static class WrappedPrintWriter extends PrintStreamOrWriter {
        public final PrintWriter printWriter;

        public WrappedPrintWriter(PrintWriter writer) {
            this.printWriter = writer;
        }

        @Override public void println(Object o) {
            printWriter.println(o);
        }

        @Override public Object lock() {
            return printWriter;
        }
    }
    
    public final void appendStackTrace(StringBuilder buf, Throwable ex, String messagePrefix) {
    	
        // Each level prints its throwable after the given prefix and its frames indented by two
        // tabs. It then recurses into the cause after "\tCaused by: " with an empty prefix.
        buf.append(messagePrefix).append(ex).append("\n");
 
        for (StackTraceElement element : ex.getStackTrace()) {
            buf.append("\t\tat ").append(element).append("\n");
        }
  
        if (ex.getCause() != null) {
            buf.append("\tCaused by: ");
            appendStackTrace(buf, ex.getCause(), "");
        }
    }
    
    public final void printStackTrace(final PrintStreamOrWriter s) {
        
        StringBuilder b = new StringBuilder();
        // Building the whole text first lets it go out in a single println while the lock is held.
        b.append(this).append("\n");
        
        for (StackTraceElement myStackElement : getStackTrace()) {
            b.append("\tat ").append(myStackElement).append("\n");
        }
        
        // Print composed exceptions indented one level.
        int index = 1;
        for (Throwable ex : exceptions) {
            b.append("  ComposedException ").append(index).append(" :").append("\n");
            appendStackTrace(b, ex, "\t");
            index++;
        }
        
        synchronized (s.lock()) {
            s.println(b.toString());
        }
    }
    
    
    @Override
    public void printStackTrace() {
        // System.err is a PrintStream, so this call goes through the WrappedPrintStream overload.
        printStackTrace(System.err);
    }
    
    @Override
    public void printStackTrace(PrintStream s) {
        printStackTrace(new WrappedPrintStream(s));
    }
    
    @Override
    public void printStackTrace(PrintWriter s) {
        printStackTrace(new WrappedPrintWriter(s));
    }
}

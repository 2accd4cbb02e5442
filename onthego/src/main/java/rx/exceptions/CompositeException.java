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

    public final List<Throwable> a;
    public final String b;
    
    public Throwable c = null;
    
    /** Head of the causal chain built by {@link #getCause()}. */
    public static final class b extends RuntimeException {
        private static final long serialVersionUID = 3875212506787802066L;
        public static String a = "Chain of Causes for CompositeException In Order Received =>";
        @Override
        public String getMessage() {
            return a;
        }
    }

    public CompositeException(Collection<? extends Throwable> errors) {
        this(null, errors);
    }
    
    /**
     * Nested CompositeExceptions are replaced by their already flattened lists. A null collection
     * gives one NullPointerException, and each null entry gives its own new NullPointerException.
     */
    public CompositeException(String messagePrefix, Collection<? extends Throwable> errors) {
        // Keeps first-seen order and drops repeats by equals, which is identity unless a Throwable
        // overrides it.
        Set<Throwable> deDupedExceptions = new LinkedHashSet<Throwable>();
        List<Throwable> _exceptions = new ArrayList<Throwable>();
        if (errors != null) {
            for (Throwable ex : errors) {
                if (ex instanceof CompositeException) {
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
        this.a = Collections.unmodifiableList(_exceptions);
        // An empty collection gives "0 exceptions occurred. " and three distinct errors give "3
        // exceptions occurred. ", each with a trailing space.
        this.b = a.size() + " exceptions occurred. ";
    }

    /**
     * RxJava's own operators build the exception from an array; a null array gives one
     * NullPointerException, as a null collection does.
     */
    public CompositeException(Throwable... errors) {
        this(null, errors == null ? null : Arrays.asList(errors));
    }

    public List<Throwable> getExceptions() {
        return a;
    }

    @Override
    public String getMessage() {
        return b;
    }

    @Override
    public synchronized Throwable getCause() {
       // Built once and cached in c. The method is synchronized so concurrent callers get the same
       // chain.
       if (this.c == null) {
           Throwable head = new b();
           Set<Throwable> biCateDetector = new HashSet<Throwable>();
           Throwable next = head;
           
           for (Throwable t : this.a) {
               if (!biCateDetector.contains(t)) {
            	   biCateDetector.add(t);
               } else {
                   continue;
               }
               // If any cause of t was already seen, t is swapped for a fresh exception so the
               // chain is cut instead of looping.
               for (Throwable inner : this.c(t)) {
                   if (!biCateDetector.contains(inner)) {
                      biCateDetector.add(inner);
                   } else {
                	  t = new RuntimeException("Duplicate found in causal chain so cropping to prevent loop ...");
                   }
               }     
               
               // initCause fails if the cause is already set
               try {
                   // This succeeds only when the current tail has no cause yet. Otherwise the
                   // existing cause stays in place.
                   next.initCause(t);
               } catch (Throwable ignorable) {
            	   
               }
               
               // Steps to the end of what is actually attached, past t's own causes, so the next
               // exception is attached after them.
               while (next.getCause() != null) {
                   next = next.getCause();
               }
           }
           
           this.c = head;
       }
       
       return this.c;
    }
    
    /**
     * Returns the causes of throwable in order, excluding throwable itself. The list is empty when
     * there is no cause.
     */
    public final List<Throwable> c(Throwable throwable) {
        List<Throwable> causes = new ArrayList<Throwable>();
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
    public abstract static class c {

        public abstract void b(Object o);
        public abstract Object a();
    }

    public static class d extends c {
        public final PrintStream a;

        public d(PrintStream stream) {
            this.a = stream;
        }

        @Override public void b(Object o) {
            a.println(o);
        }

        @Override public Object a() {
            return a;
        }
    }

    public static class e extends c {
        public final PrintWriter a;

        public e(PrintWriter writer) {
            this.a = writer;
        }

        @Override public void b(Object o) {
            a.println(o);
        }

        @Override public Object a() {
            return a;
        }
    }
    
    /**
     * Appends ex and its frames, then recurses into each cause with a "\tCaused by: " prefix, one
     * level per link in the chain.
     */
    public final void a(StringBuilder buf, Throwable ex, String messagePrefix) {
    	
        buf.append(messagePrefix).append(ex).append("\n");
 
        for (StackTraceElement element : ex.getStackTrace()) {
            buf.append("\t\tat ").append(element).append("\n");
        }
  
        if (ex.getCause() != null) {
            buf.append("\tCaused by: ");
            a(buf, ex.getCause(), "");
        }
    }
    
    /**
     * Builds the whole text first and then prints it in a single call.
     */
    public final void d(final c s) {
        
        StringBuilder b = new StringBuilder();
        b.append(this).append("\n");
        
        for (StackTraceElement myStackElement : getStackTrace()) {
            b.append("\tat ").append(myStackElement).append("\n");
        }
        
        // Print composed exceptions indented one level.
        int index = 1;
        for (Throwable ex : a) {
            // Entries are numbered from 1, e.g. "  ComposedException 1 :".
            b.append("  ComposedException ").append(index).append(" :").append("\n");
            a(b, ex, "\t");
            index++;
        }
        
        // Locks the wrapped stream or writer itself, so other code synchronizing on it cannot
        // interleave its output.
        synchronized (s.a()) {
            s.b(b.toString());
        }
    }
    
    
    @Override
    public void printStackTrace() {
        printStackTrace(System.err);
    }
    
    @Override
    public void printStackTrace(PrintStream s) {
        d(new d(s));
    }
    
    @Override
    public void printStackTrace(PrintWriter s) {
        d(new e(s));
    }
}

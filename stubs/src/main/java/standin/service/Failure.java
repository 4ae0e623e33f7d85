// Stand-in for the DalreTor account service (not the real service): a refused request, answered as HTTP `status` with {"code": code}.
package standin.service;

public final class Failure extends RuntimeException {
    public final int status; public final String code;
    public Failure(int status, String code) { super(code); this.status = status; this.code = code; }
}

public class c extends b {
    public void b() {
        a();
        render();
    }

    public static void main(String[] args) {
        new c().b();
    }
}

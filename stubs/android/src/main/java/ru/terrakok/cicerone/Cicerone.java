// Stand-in for Cicerone 5's Cicerone (ru.terrakok.cicerone): holds one router and the navigator holder it sends to.
package ru.terrakok.cicerone;

public class Cicerone<T extends Router> {
    private final T router;

    private Cicerone(T router) {
        this.router = router;
    }

    public static Cicerone<Router> create() {
        return new Cicerone<>(new Router());
    }

    public NavigatorHolder getNavigatorHolder() {
        return router.navigatorHolder;
    }

    public T getRouter() {
        return router;
    }
}

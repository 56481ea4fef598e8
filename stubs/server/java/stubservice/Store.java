/*
 * Stand-in for the web service's data: an in-memory store behind StubWebService.
 * Plain public fields and lists so tests can seed and inspect it; seed() builds the default
 * data set (users, teams, projects, todos, star items, inbox mails, menus).
 */
package stubservice;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {

    public static class User {
        public String guid, email, password, nickname;
        /** Sign-in needs the code below first (API: two_factor_auth_required; web: code form). */
        public boolean twoFactor;
        /**
         * Every user gets this same fixed code unless a test sets another. The stub checks a
         * submitted captcha against this string and nothing else.
         */
        public String twoFactorCode = "123456";
        /** API sign-in answers force_reset_password until a new password is set. */
        public boolean mustResetPassword;
    }

    public static class Team {
        public String guid, name;
    }

    public static class Member {
        public String guid, teamGuid, userGuid, nickname, avatar;
        /** When set, REST calls acting as this member answer 407. */
        public boolean needsTwoFactor;
    }

    public static class Project {
        public String guid, teamGuid, name;
    }

    /** Anything a project holds: todo, todolist, message, upload, document, event. */
    public static class Item {
        public String type, guid, teamGuid, projectGuid, creatorGuid;
        /** Todo content (may start with "!" priority marks), message subject, upload name,
         *  document title, todolist name, event content. */
        public String title;
        /** Message or document body (HTML). */
        public String content = "";
        public String assigneeGuid, todolistGuid;
        public ZonedDateTime dueAt, closedAt, startsAt, endsAt;
        public boolean completed;
        public List<String> tags = new ArrayList<>();
        public List<String> attachmentGuids = new ArrayList<>();
        public Set<String> starredBy = new HashSet<>();
    }

    public static class Comment {
        public String guid, itemGuid, creatorGuid, content;
    }

    public static class Attachment {
        public String guid, name, contentType;
        public byte[] bytes;
        public String iconPath;
    }

    public static class Mail {
        public String guid, memberGuid, title, content, fromName, fromEmail;
        public List<String> attachmentGuids = new ArrayList<>();
    }

    public static class Menu {
        public String identifier, title;
    }

    public static class Session {
        public String token, csrf, userGuid, teamGuid;
        /** When set, pages and calls made with this session answer 407. */
        public boolean needsTwoFactor;
    }

    public static class Token {
        public String access, refresh, userGuid;
        /** "full", "two_factor" (only for two_factor_auth) or "reset" (only for force_reset_password). */
        public String kind;
    }

    public final List<User> users = new ArrayList<>();
    public final List<Team> teams = new ArrayList<>();
    public final List<Member> members = new ArrayList<>();
    public final List<Project> projects = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Mail> mails = new ArrayList<>();
    public final List<Menu> menus = new ArrayList<>();
    public final Map<String, Attachment> attachments = new LinkedHashMap<>();
    /**
     * Sessions stay in this map for the life of the store. Nothing in the stub times them out or
     * signs anyone out.
     */
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final Map<String, Token> tokens = new LinkedHashMap<>();
    /** When set, pages that need a team answer 407 to requests without a known session. */
    public boolean twoFactorWhenNoSession;
    /** When set, the inbox's later pages (till_guid) answer 500. */
    public boolean failMailPages;

    // Seeded records, for tests.
    public User demo, twoFactorUser, resetUser, alice;
    public Team acme, garden;
    public Member demoAcme, demoGarden, aliceAcme;

    public static String newGuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public User addUser(String email, String password, String nickname) {
        User u = new User();
        u.guid = newGuid();
        u.email = email;
        u.password = password;
        u.nickname = nickname;
        users.add(u);
        return u;
    }

    public Team addTeam(String name) {
        Team t = new Team();
        t.guid = newGuid();
        t.name = name;
        teams.add(t);
        return t;
    }

    public Member addMember(Team team, User user) {
        Member m = new Member();
        m.guid = newGuid();
        m.teamGuid = team.guid;
        m.userGuid = user.guid;
        m.nickname = user.nickname;
        m.avatar = "/avatars/" + m.guid + ".png";
        members.add(m);
        return m;
    }

    public Project addProject(Team team, String name) {
        Project p = new Project();
        p.guid = newGuid();
        p.teamGuid = team.guid;
        p.name = name;
        projects.add(p);
        return p;
    }

    public Item addItem(String type, Project project, String title, Member creator) {
        Item i = new Item();
        i.type = type;
        i.guid = newGuid();
        i.teamGuid = project.teamGuid;
        i.projectGuid = project.guid;
        i.title = title;
        i.creatorGuid = creator.guid;
        items.add(i);
        return i;
    }

    /** due: null for an undated todo. */
    public Item addTodo(Project project, Item todolist, String content, Member assignee, ZonedDateTime due) {
        Item t = addItem("todo", project, content, assignee);
        t.todolistGuid = todolist == null ? null : todolist.guid;
        t.assigneeGuid = assignee == null ? null : assignee.guid;
        t.dueAt = due;
        return t;
    }

    public Comment addComment(Item item, Member creator, String content) {
        Comment c = new Comment();
        c.guid = newGuid();
        c.itemGuid = item.guid;
        c.creatorGuid = creator.guid;
        c.content = content;
        comments.add(c);
        return c;
    }

    public Attachment addAttachment(String name, String contentType, byte[] bytes) {
        Attachment a = new Attachment();
        a.guid = newGuid();
        a.name = name;
        a.contentType = contentType;
        a.bytes = bytes;
        if (contentType.startsWith("image/")) {
            a.iconPath = "/tower/" + a.guid;
        }
        attachments.put(a.guid, a);
        return a;
    }

    public Mail addMail(Member to, String title, String content, String fromName, String fromEmail) {
        Mail m = new Mail();
        m.guid = newGuid();
        m.memberGuid = to.guid;
        m.title = title;
        m.content = content;
        m.fromName = fromName;
        m.fromEmail = fromEmail;
        mails.add(0, m); // newest first
        return m;
    }

    public Menu addMenu(String identifier, String title) {
        Menu m = new Menu();
        m.identifier = identifier;
        m.title = title;
        menus.add(m);
        return m;
    }

    public Session addSession(User user, Team team) {
        Session s = new Session();
        s.token = newGuid();
        s.csrf = newGuid();
        s.userGuid = user.guid;
        s.teamGuid = team == null ? null : team.guid;
        sessions.put(s.token, s);
        return s;
    }

    public Token addToken(User user, String kind) {
        Token t = new Token();
        t.access = newGuid();
        t.refresh = newGuid();
        t.userGuid = user.guid;
        t.kind = kind;
        tokens.put(t.access, t);
        return t;
    }

    public User userByEmail(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    public User user(String guid) {
        for (User u : users) if (u.guid.equals(guid)) return u;
        return null;
    }

    public Team team(String guid) {
        for (Team t : teams) if (t.guid.equals(guid)) return t;
        return null;
    }

    public Member member(String guid) {
        for (Member m : members) if (m.guid.equals(guid)) return m;
        return null;
    }

    public Member memberOf(String userGuid, String teamGuid) {
        for (Member m : members) if (m.userGuid.equals(userGuid) && m.teamGuid.equals(teamGuid)) return m;
        return null;
    }

    public List<Member> membersOf(String userGuid) {
        List<Member> list = new ArrayList<>();
        for (Member m : members) if (m.userGuid.equals(userGuid)) list.add(m);
        return list;
    }

    public Project project(String guid) {
        for (Project p : projects) if (p.guid.equals(guid)) return p;
        return null;
    }

    public Item item(String guid) {
        for (Item i : items) if (i.guid.equals(guid)) return i;
        return null;
    }

    public Mail mail(String guid) {
        for (Mail m : mails) if (m.guid.equals(guid)) return m;
        return null;
    }

    /** Local midnight, days from today (negative: past). */
    public static ZonedDateTime day(int daysFromToday) {
        return ZonedDateTime.now(ZoneId.systemDefault()).toLocalDate().plusDays(daysFromToday)
                .atStartOfDay(ZoneId.systemDefault());
    }

    /** The default data set. */
    public void seed() {
        demo = addUser("demo@example.com", "secret", "Demo");
        twoFactorUser = addUser("2fa@example.com", "secret", "Guarded");
        twoFactorUser.twoFactor = true;
        resetUser = addUser("reset@example.com", "secret", "Resetter");
        resetUser.mustResetPassword = true;
        alice = addUser("alice@example.com", "secret", "Alice");

        acme = addTeam("Acme");
        garden = addTeam("Garden Club");
        demoAcme = addMember(acme, demo);
        demoGarden = addMember(garden, demo);
        aliceAcme = addMember(acme, alice);
        addMember(acme, twoFactorUser);
        addMember(acme, resetUser);

        Project website = addProject(acme, "Website");
        Project app = addProject(acme, "Mobile App");
        Project plants = addProject(garden, "Plants");

        Item launch = addItem("todolist", website, "Launch", aliceAcme);
        Item bugs = addItem("todolist", app, "Bugs", aliceAcme);
        Item spring = addItem("todolist", plants, "Spring", demoGarden);

        Item fix = addTodo(website, launch, "!!Fix login page", demoAcme, day(0));
        fix.tags.add("urgent");
        addTodo(website, launch, "Write release notes", demoAcme, day(-1));
        addTodo(app, bugs, "Crash on rotate", demoAcme, day(-3));
        addTodo(app, bugs, "Plan sprint", demoAcme, day(1));
        addTodo(app, bugs, "Book venue", demoAcme, day(10));
        addTodo(website, launch, "Update docs", demoAcme, null);
        Item done = addTodo(website, launch, "Set up hosting", demoAcme, day(-2));
        done.completed = true;
        done.closedAt = day(-1).plusHours(9);
        addTodo(website, launch, "Draft copy", aliceAcme, day(0));
        addTodo(plants, spring, "Water the plants", demoGarden, day(0));

        Attachment photo = addAttachment("kickoff.png", "image/png", StubWebService.png("kickoff"));
        Attachment spec = addAttachment("spec.txt", "text/plain", "Spec: sign in, todos, mails.\n".getBytes());
        Attachment invoice = addAttachment("invoice.pdf", "application/pdf", "%PDF-1.4 stub invoice\n".getBytes());

        Item kickoff = addItem("message", website, "Kickoff notes", aliceAcme);
        kickoff.content = "<p>We start on Monday. Login first.</p>";
        kickoff.attachmentGuids.add(photo.guid);
        Item upload = addItem("upload", app, "spec.txt", aliceAcme);
        upload.attachmentGuids.add(spec.guid);
        Item guide = addItem("document", website, "Style guide", demoAcme);
        guide.content = "<p>Use short sentences.</p>";
        Item party = addItem("event", website, "Release party", aliceAcme);
        party.startsAt = day(2).plusHours(18);
        party.endsAt = day(2).plusHours(21);

        for (Item i : new Item[] {fix, kickoff, upload, guide, party, launch}) {
            i.starredBy.add(demoAcme.guid);
        }
        addComment(fix, aliceAcme, "Login works on the web, not in the app");

        addMail(demoAcme, "Welcome to Acme", "<p>Hello <b>Demo</b>, welcome aboard.</p>",
                "Alice", "alice@example.com");
        Mail bill = addMail(demoAcme, "Invoice March", "<p>Please find the invoice attached.</p>",
                "Billing & Co", "billing@example.com");
        bill.attachmentGuids.add(invoice.guid);
        bill.attachmentGuids.add(photo.guid);
        addMail(demoAcme, "Meeting notes", "<p>Notes from <i>today</i>.</p>", "Alice", "alice@example.com");

        addMenu("progress", "Progress");
        addMenu("projects", "Projects");
        addMenu("notification", "Notifications");
        addMenu("calendar", "Calendar");
        addMenu("search", "Search");
        addMenu("me", "Me");
    }
}

/*
 * Draws a centred account-connection panel whose buttons depend on the connection phase reported
 * by AccountRuntime, and forwards clicks, Tab and Enter to those buttons. Each frame rebuilds the
 * layout and the list of clickable areas, so input handlers act on whatever the last frame drew.
 * While a pairing code is pending, PairingCodeDisplay masks it until revealed, and it is concealed
 * again whenever the screen closes.
 */
package app.dalretor.account;

import app.dalretor.ClientGui;
import app.dalretor.market.UiPrefs;

import java.awt.Desktop;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class AccountConnectionScreen extends Screen {
    private final Screen parent;
    /**
     * Hits is refilled in draw order every frame, so focus is an index into that order; it is not
     * clamped when the button count changes, and readers wrap it with floorMod instead.
     */
    private int x,y,w,h,focus; private final List<Hit> hits=new ArrayList<>();
    /**
     * One clickable button area; its height is fixed at 21 pixels by button and inside.
     */
    private record Hit(int x,int y,int w,String help,Runnable action){}
    private final PairingCodeDisplay codeDisplay=new PairingCodeDisplay();
    public AccountConnectionScreen(Screen parent){super(Component.literal("DalreTor account connection")); this.parent=parent;}
    /**
     * Draws the button, trims the title to the button width minus padding, and registers its hit
     * area so clicks, focus and tooltips can find it.
     */
    private void button(GuiGraphicsExtractor g,String title,int bx,int by,int bw,String help,Runnable action){g.fill(bx,by,bx+bw,by+21,0xFF302A38);g.text(font,font.plainSubstrByWidth(title,bw-10),bx+5,by+6,-1,false);hits.add(new Hit(bx,by,bw,help,action));}
    private void line(GuiGraphicsExtractor g,String text,int by,int color){g.text(font,font.plainSubstrByWidth(text,w-24),x+12,by,color,false);}
    /** Opens the account site, or copies the link when no browser is available. */
    private void open(String path){try{Desktop.getDesktop().browse(URI.create("https://accounts.example"+path));}catch(Exception ignored){minecraft.keyboardHandler.setClipboard("https://accounts.example"+path);}}
    @Override public void extractRenderState(GuiGraphicsExtractor g,int mx,int my,float delta){
        // The panel is capped at 420x292 and keeps a 12-pixel margin on each side; e.g. a
        // 300-pixel-wide window gives w=276 and x=12.
        w=Math.min(420,width-24); h=Math.min(292,height-24); x=(width-w)/2; y=(height-h)/2; hits.clear();
        // Observing the code every frame lets the display notice a new code and re-hide it.
        var runtime=AccountRuntime.INSTANCE; var c=runtime.connection(); var st=c.status(); codeDisplay.observe(st.userCode());
        g.fill(0,0,width,height,0xA0000000); g.fill(x,y,x+w,y+h,0xFF161018); g.fill(x,y,x+w,y+2,UiPrefs.INSTANCE.accentColor);
        line(g,"DalreTor account",y+13,-1); line(g,st.phase(),y+38,0xFFFFB3C6); int by=y+55;
        // The detail text wraps to the panel width, and each wrapped line pushes the following
        // content down 12 pixels.
        for(var s:font.split(Component.literal(st.detail()),w-24)){g.text(font,s,x+12,by,0xFFEDEDF5,false);by+=12;} by+=12;
        // A non-blank user code is what marks pairing in progress, whatever the phase text says.
        boolean pairing=!st.userCode().isBlank();
        if(pairing){
            g.text(font,font.plainSubstrByWidth("Code: "+codeDisplay.text(),Math.max(20,w-125)),x+12,by,0xFFFFD780,false);
            button(g,codeDisplay.visible()?"Hide code":"Show code",x+w-100,by-5,88,"Codes are hidden by default for streaming. Reveal only when needed; Copy code works while hidden.",codeDisplay::toggle); by+=23;
            button(g,"Copy code",x+12,by,94,"Copy only the one-time connection code. Credentials are never copied.",()->minecraft.keyboardHandler.setClipboard(st.userCode()));
            button(g,"Open approval",x+114,by,125,"Open the official DalreTor approval page. Sign in with the Discord account that owns your license.",()->open("/account/pair")); by+=29;
            // Remaining seconds use integer division and are clamped, e.g. 4,999 ms left shows 4s
            // and an expired code shows 0s.
            line(g,"Expires in "+Math.max(0,(st.expiresAt()-System.currentTimeMillis())/1000)+"s",by,0xFFCCCCCC); by+=21;
            button(g,"Cancel connection",x+12,by,145,"Stop polling this code. Unapproved codes expire after five minutes.",c::cancelPairing);
        } else if(st.phase().equals("Connected")||st.phase().equals("Offline")){
            button(g,"Check connection",x+12,by,145,"Verify the saved device session and its current server-side access.",c::checkNow); by+=29;
            button(g,"Disconnect device",x+12,by,145,"Remove the local saved credential and request remote device revocation. If offline, revoke the device on the website too.",c::disconnect); by+=29;
            button(g,"Private settings backup",x+12,by,180,"Inspect, back up, restore or clear portable settings with explicit confirmation. Device and provider credentials are excluded from the backup.",()->ClientGui.setScreen(minecraft,new SettingsBackupScreen(this)));
        } else if(!st.phase().equals("Connecting")&&!st.phase().equals("Checking")){
            button(g,"Connect this account",x+12,by,165,"Verify your signed-in Minecraft account using its native authentication service. Its Minecraft access token is sent only to Mojang.",()->runtime.connect(minecraft));
        }
        // These two footer buttons are drawn in every phase, so hits is never empty after a frame.
        button(g,"Manage devices",x+12,y+h-33,132,"Open your DalreTor account to review and revoke connected devices.",()->open("/account"));
        button(g,"Close",x+w-76,y+h-33,64,"Return to the previous settings screen. A pending connection keeps waiting until its code expires.",this::onClose);
        // The focused button gets a one-pixel underline along its bottom edge.
        if(!hits.isEmpty()){var selected=hits.get(Math.floorMod(focus,hits.size())); g.fill(selected.x,selected.y+20,selected.x+selected.w,selected.y+21,0xFFFFB3C6);} super.extractRenderState(g,mx,my,delta);
        // Only the first hit under the pointer shows its help, so overlapping areas cannot stack
        // tooltips.
        for(var hit:hits) if(inside(mx,my,hit)){g.setTooltipForNextFrame(font,font.split(Component.literal(hit.help),Math.min(300,width-24)),mx,my);break;}
    }
    private static boolean inside(double mx,double my,Hit hit){return mx>=hit.x&&mx<hit.x+hit.w&&my>=hit.y&&my<hit.y+21;}
    /**
     * Iterates a copy because an action may change the screen or the hit list while the loop runs.
     */
    @Override public boolean mouseClicked(MouseButtonEvent e,boolean b){if(e.button()==1)for(var h:List.copyOf(hits))if(inside(e.x(),e.y(),h)){h.action().run();return true;}return super.mouseClicked(e,b);}
    /**
     * Shift+Tab steps backwards with wrap-around, e.g. focus 0 with five buttons becomes
     * floorMod(-1,5)=4.
     */
    @Override public boolean keyPressed(KeyEvent e){if(e.isEscape()){onClose();return true;}if(e.isCycleFocus()&&!hits.isEmpty()){focus=Math.floorMod(focus+(e.hasShiftDown()?-1:1),hits.size());return true;}if(e.isConfirmation()&&!hits.isEmpty()){hits.get(Math.floorMod(focus,hits.size())).action().run();return true;}return super.keyPressed(e);}
    /**
     * Both removal paths reset the code display, so a reopened screen always starts with the code
     * hidden.
     */
    @Override public boolean isPauseScreen(){return false;} @Override public void removed(){codeDisplay.reset();super.removed();} @Override public void onClose(){codeDisplay.reset();ClientGui.setScreen(minecraft,parent);}
}

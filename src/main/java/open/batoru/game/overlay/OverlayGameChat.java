/*
 * Runs the in-game chat side panel: a list of message balloons above a text field and a send
 * button. Chat events reach the panel through the listener built by initChatListener, which
 * ignores events while no game exists, turns server notices into localized text and passes
 * everything to addMessage. addMessage appends to the list, may show a balloon over the opponent's
 * LRIG zone, bumps the unread badge while the panel is closed, and records one lastUnreadMessage.
 * The cell factory later borders that message and forgets it once it is drawn with the panel
 * enabled. dispose detaches the handlers and empties the list.
 */
package open.batoru.game.overlay;

import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import open.batoru.Settings;
import open.batoru.core.Disposable;
import open.batoru.core.Game;
import open.batoru.core.Player;
import open.batoru.game.FieldConst;
import open.batoru.game.FieldZoneMessageBalloon;
import open.batoru.game.overlay.window.OverlayWindow;
import open.batoru.networking.ChatClient;
import open.batoru.networking.NetConst;
import open.batoru.networking.UsernameData;
import open.batoru.parsers.LanguageParser;
import open.batoru.ui.UI;
import open.batoru.ui.UsernameDisplay;

public class OverlayGameChat extends OverlayGameSidePanel implements Disposable
{
	/* -------------------- Fields -------------------- */
	private final ListView<ChatMessage> listView = new ListView<>();
	
	private final TextField fieldMessage;
	/**
	 * Kept in a field so dispose can remove the same listener instance from the text property.
	 */
	private ChangeListener<String> listenerMessage;
	
	private final Button buttonSend;
	
	/**
	 * Latest balloon shown on the field; it is detached before a newer one replaces it, and again
	 * on dispose.
	 */
	private FieldZoneMessageBalloon zoneBalloon;
	
	/**
	 * Epoch milliseconds of the last send that passed the checks. It starts at 0, so the first
	 * send is never throttled. It is set whether or not the send later succeeds.
	 */
	private long lastSendTime;
	/**
	 * The first player message that arrives while the panel is closed. Server notices never become
	 * it. It stays set until a cell renders it while the panel is enabled.
	 */
	private ChatMessage lastUnreadMessage;
	
	/* -------------------- Constructors / Init -------------------- */
	public OverlayGameChat()
	{
		super(LanguageParser.getString("UI_GAME_CHAT"));
		
		setMaxHeight(400);
		getContentNode().setPadding(new Insets(5, 5, 8, 5));
		getContentNode().setSpacing(5);
		
		listView.setStyle("-fx-background-color: transparent; -fx-control-inner-background: transparent;");
		listView.setFocusTraversable(false);
		// With no selection model, clicks never select or highlight a cell.
		listView.setSelectionModel(null);
		listView.setCellFactory(list -> new ListCell<>()
		{
			// One balloon per cell, reused as the ListView recycles the cell for other items.
			private final ChatMessageBalloon entry;
			
			{
				setStyle("-fx-background-color: transparent;");
				setPadding(new Insets(0, 10, 5, 0));
				setFocusTraversable(false);
				entry = new ChatMessageBalloon();
			}
			
			@Override
			protected void updateItem(ChatMessage item, boolean empty)
			{
				super.updateItem(item, empty);
				
				// Empty cells only release their balloon once the game is gone; during play they
				// just drop the graphic and keep the balloon for reuse.
				if (empty || item == null)
				{
					// Once the game is gone, release the balloon's event handlers.
					if (Game.getCurrentGame() == null)
						entry.dispose();
					
					setGraphic(null);
				}
				else
				{
					setGraphic(entry);
					entry.setChatMessage(item);
					// Role decides placement: own messages sit left, the opponent's right, and
					// server notices centered.
					setAlignment(entry.messageRole.position);
					
					// Matched by identity. When it is drawn while the panel is enabled, the field
					// is cleared, so the next refresh removes the border.
					entry.setIsUnread(item == lastUnreadMessage);
					if (entry.isUnread && isEnabled())
						lastUnreadMessage = null;
				}
			}
		});
		VBox.setVgrow(listView, Priority.ALWAYS);
		
		var boxControls = new HBox();
		boxControls.setSpacing(5);
		{
			fieldMessage = new TextField();
			listenerMessage = (ov, oldValue, newValue) ->
			{
				// The limit counts UTF-8 bytes, not characters, so multi-byte text hits it sooner.
				// An edit that goes over restores the previous text. That restore fires the
				// listener again with text already within the limit.
				if (newValue.getBytes(StandardCharsets.UTF_8).length > NetConst.MAX_CHAT_MESSAGE_LENGTH)
					fieldMessage.setText(oldValue);
			};
			fieldMessage.textProperty().addListener(listenerMessage);
			
			buttonSend = OverlayWindow.createButton(LanguageParser.getString("UI_GAME_WINDOW_BUTTON_SEND"));
			buttonSend.setMinWidth(50);
			// As the default button it also fires when Enter is pressed.
			buttonSend.setDefaultButton(true);
			
			HBox.setHgrow(fieldMessage, Priority.ALWAYS);
			HBox.setHgrow(buttonSend, Priority.ALWAYS);
			boxControls.getChildren().addAll(fieldMessage, buttonSend);
		}
		
		// Stays disabled until the chat connects and onChatConnected re-enables it.
		buttonSend.setDisable(true);
		buttonSend.setOnAction(e ->
		{
			var message = fieldMessage.getText();
			
			// Prevent empty messages.
			if (message.isBlank())
				return;
			
			// Prevent spamming the chat.
			var now = System.currentTimeMillis();
			// Example: a press 300 ms after the last send returns here and changes nothing.
			if (now - lastSendTime < 500) // 0.5s message cooldown.
				return;
			
			// Replace any pipe characters with a full-width pipe.
			message = message.trim().replace("|", "｜");
			Player.getNetworkFrame().getGameReceiver().sendChatMessage(message)
					.whenComplete((result, error) ->
					{
						// On failure the text stays in the field so the user can retry.
						if (error != null)
							return;
						// The completion callback may run off the JavaFX thread, so the UI update
						// is posted back to it.
						Platform.runLater(() -> fieldMessage.setText(""));
					});
			
			lastSendTime = now;
		});
		
		getContentNode().getChildren().addAll(listView, boxControls);
	}
	
	/**
	 * Builds a new listener on each call. Every handler returns early once the current game is
	 * null.
	 */
	public ChatClient.ChatListener initChatListener()
	{
		return new ChatClient.ChatListener()
		{
			@Override
			public void onChatConnected()
			{
				// Notify that the chat session was reestablished.
				if (Game.getCurrentGame() == null)
					return; // Game instance is currently pending disposal.
				
				// Sending stays disabled while the overlay shows a screen.
				buttonSend.setDisable(UI.getTabGame().getFieldSceneOverlay().hasScreen());
				addMessage("", -1, LanguageParser.getString("UI_GAME_CHAT_PLAYER_CONNECT")
						.replace("$1", Player.getUsername()));
			}
			
			@Override
			public void onChatMessage(String username, long timestamp, String message)
			{
				if (Game.getCurrentGame() == null)
					return; // Game instance is currently pending disposal.
				
				// Server notices carry an empty username and a language key as the message. A key
				// ending in DISCONNECT disables sending and any other such key enables it. The key
				// is then resolved, with $1 replaced by the opponent's name.
				if (username.isEmpty() && message.startsWith("UI_GAME_CHAT_PLAYER_"))
				{
					buttonSend.setDisable(message.endsWith("DISCONNECT"));
					
					// Show opponent's username.
					var rolePlayerOpponent = Game.GamePlayerRole.getOpponentRole(Game.getCurrentGame().getPlayerRole());
					message = LanguageParser.getString(message)
							.replace("$1", Game.getCurrentGame().getRoom().getPlayerData(rolePlayerOpponent).getPlayerName());
				}
				
				addMessage(username, timestamp, message);
			}
			
			@Override
			public void onChatDisconnected(int statusCode, String reason)
			{
				// Notify that the chat session was disconnected.
				if (Game.getCurrentGame() == null)
					return; // Game instance is currently pending disposal.
				
				buttonSend.setDisable(true);
				addMessage("", -1, LanguageParser.getString("UI_GAME_CHAT_PLAYER_DISCONNECT")
						.replace("$1", Player.getUsername()));
			}
		};
	}
	
	/* -------------------- Methods -------------------- */
	private void addMessage(String username, long timestamp, String message)
	{
		// A timestamp of -1 marks a local notice, which is stamped with the current game duration
		// instead.
		var chatMessage = new ChatMessage(username,
				timestamp != -1 ? timestamp : UI.getTabGame()
						.getFieldSceneOverlay().getGameControls().getCurrentGameDuration(), message);
		listView.getItems().add(chatMessage);
		
		// Chat messages that originate from the server aren't animated.
		if (!username.isEmpty() && !Settings.INSTANCE.shouldMuteInGameChat())
		{
			// Display the message balloon at the opponent's LRIG zone in the field.
			if (!UsernameData.getClean(username).equals(Player.getUsername()))
			{
				// The field balloon only appears while the game is in progress; otherwise
				// zoneBalloon keeps whatever it held before.
				if (Game.getCurrentGame().getGameState() == Game.GameState.IN_PROGRESS)
				{
					if (zoneBalloon != null)
						zoneBalloon.detach();
					zoneBalloon = new FieldZoneMessageBalloon(message);
					zoneBalloon.attachToZone(UI.getTabGame().getFieldScene().getGameField()
							.getTopPlayerField().getLRIGZone());
					
					zoneBalloon.playAnimation();
				}
				
				// While closed, an opponent message counts as unread only if no balloon exists or
				// the balloon reports a long message.
				if (!isEnabled() && (zoneBalloon == null || zoneBalloon.isLongMessage()))
					UI.getTabGame().getFieldSceneOverlay().getGameControls().getChatUnreadBadge().increment();
			}
			else if (!isEnabled())
				UI.getTabGame().getFieldSceneOverlay().getGameControls().getChatUnreadBadge().increment();
		}
		
		// While closed, only the first player message is scrolled to and remembered, so later ones
		// do not move the view away from it.
		if (isEnabled() || (lastUnreadMessage == null && !username.isEmpty()))
		{
			listView.scrollTo(chatMessage);
			
			if (!isEnabled())
				lastUnreadMessage = chatMessage;
		}
	}
	
	public void setSendButtonDisabled(boolean set)
	{
		buttonSend.setDisable(set);
	}
	
	/* -------------------- Overrides -------------------- */
	@Override
	public void toggle()
	{
		super.toggle();
		
		if (isEnabled())
		{
			// Opening the panel clears the badge and focuses the input field.
			UI.getTabGame().getFieldSceneOverlay().getGameControls().getChatUnreadBadge().clear();
			fieldMessage.requestFocus();
			
			// Redraw unread indicator.
			if (lastUnreadMessage != null)
				listView.refresh();
		}
	}
	
	@Override
	public void dispose()
	{
		if (zoneBalloon != null)
			zoneBalloon.detach();
		
		buttonSend.setOnAction(null);
		listView.getItems().clear();
		
		fieldMessage.textProperty().removeListener(listenerMessage);
		listenerMessage = null;
	}
	
	/* -------------------- Inner Classes -------------------- */
	private static class ChatMessageBalloon extends VBox implements Disposable
	{
		/**
		 * A 2-pixel left stripe, pushed 10 pixels outside the balloon by the negative inset.
		 */
		private static final Border BORDER_UNREAD = new Border(new BorderStroke(FieldConst.FIELD_COLOR_OPPONENT.interpolate(Color.WHITE, 0.15), 
				BorderStrokeStyle.SOLID, null, new BorderWidths(0, 0, 0, 2), new Insets(0, 0, 0, -10)));
		
		private static final Font FONT_HEADER_PLAYER, FONT_HEADER_SERVER;
		
		private final HBox boxUsername = new HBox();
		private final Text textHeader = new Text();
		private final Text textMessage = new Text();
		private final Text textTimestamp = new Text();
		
		private MessageRole messageRole;
		private String lastUsername;
		
		private final MenuItem menuItemCopy;
		private boolean isUnread;
		
		static
		{
			FONT_HEADER_PLAYER = Font.font(LanguageParser.getString("UI_FONT"), FontWeight.BOLD, 12);
			FONT_HEADER_SERVER = Font.font(LanguageParser.getString("UI_FONT"), FontPosture.ITALIC, 12);
		}
		
		public ChatMessageBalloon()
		{
			setPadding(new Insets(5));
			setSpacing(4);
			
			var header = new HBox();
			header.setAlignment(Pos.CENTER_LEFT);
			{
				boxUsername.setSpacing(5);
				
				textHeader.setFont(FONT_HEADER_PLAYER);
				
				textMessage.setFont(Font.font(LanguageParser.getString("UI_FONT"), 12));
				
				textTimestamp.setFont(Font.font(LanguageParser.getString("UI_FONT"), 10));
				textTimestamp.setFill(Color.rgb(30, 30, 30));
				
				var spacer = new Region();
				HBox.setHgrow(spacer, Priority.ALWAYS);
				
				textMessage.setWrappingWidth(240);
				
				var contextMenu = new ContextMenu();
				{
					// Copy username and message contents.
					menuItemCopy = new MenuItem("Copy");
					menuItemCopy.setOnAction(e ->
					{
						// Server notices have no username line to copy, so the action does nothing
						// for them.
						if (lastUsername == null || messageRole == null
								|| messageRole == MessageRole.SERVER)
							return;
						
						var content = new ClipboardContent();
						// The copied text has no space between the bracketed time and the cleaned
						// username.
						content.putString("[" + textTimestamp.getText() + "]"
								+ UsernameData.getClean(lastUsername) + " "
								+ LanguageParser.getString("UI_GAME_CHAT_MESSAGE_HEADER_SAID")
								+ " " + textMessage.getText());
						
						Clipboard.getSystemClipboard().setContent(content);
					});
					
					contextMenu.getItems().add(menuItemCopy);
				}
				setOnContextMenuRequested(e -> contextMenu.show(header, Side.BOTTOM, e.getX(), 0));
				
				header.getChildren().addAll(boxUsername, textHeader, spacer, textTimestamp);
			}
			
			getChildren().addAll(header, textMessage);
		}
		
		public void setChatMessage(ChatMessage chatMessage)
		{
			if (!chatMessage.username.isEmpty())
				messageRole = UsernameData.getClean(chatMessage.username).equals(Player.getUsername()) ? MessageRole.OWN : MessageRole.OPPONENT;
			else
				messageRole = MessageRole.SERVER;
			setBackground(messageRole.background);
			
			var isServerMessage = messageRole == MessageRole.SERVER;
			// Unmanaged nodes take no layout space, so a server notice shows only the header and
			// the time.
			boxUsername.setManaged(!isServerMessage);
			boxUsername.setVisible(!isServerMessage);
			textMessage.setManaged(!isServerMessage);
			textMessage.setVisible(!isServerMessage);
			menuItemCopy.setDisable(isServerMessage);
			
			if (!isServerMessage)
			{
				setMaxWidth(250);
				
				// Display username.
				if (!chatMessage.username.equals(lastUsername))
				{
					var usernameDisplay = new UsernameDisplay(UsernameData.updateAndGet(chatMessage.username), Orientation.HORIZONTAL);
					usernameDisplay.setBoxStyle("ui_rooms_panel_list_entry_selected_badge_outline", true);
					
					boxUsername.getChildren().clear();
					boxUsername.getChildren().add(usernameDisplay);
				}
				lastUsername = chatMessage.username;
				
				// Reset message header width and font.
				textHeader.setWrappingWidth(0.0);
				textHeader.setFont(FONT_HEADER_PLAYER);
				textHeader.setText(" " + LanguageParser.getString("UI_GAME_CHAT_MESSAGE_HEADER_SAID"));
				// Display message.
				textMessage.setText(chatMessage.message);
			}
			else
			{
				setMaxWidth(290);
				
				// Set header width and font.
				textHeader.setWrappingWidth(220.0);
				textHeader.setFont(FONT_HEADER_SERVER);
				// Display message.
				textHeader.setText(chatMessage.message);
			}
			
			// The timestamp is read as seconds. For example, 3725 gives 01:02:05. Hours are not
			// wrapped, so 90000 gives 25:00:00.
			textTimestamp.setText(String.format("%02d:%02d:%02d", chatMessage.timestamp / 3600, (chatMessage.timestamp / 60) % 60, chatMessage.timestamp % 60));
		}
		
		public void setIsUnread(boolean set)
		{
			// Skips resetting the border when the state is unchanged.
			if (set == isUnread) return;
			
			setBorder(set ? BORDER_UNREAD : null);
			isUnread = set;
		}
		
		@Override
		public void dispose()
		{
			// Drops the handlers that capture this balloon so they stop referencing it.
			menuItemCopy.setOnAction(null);
			setOnContextMenuRequested(null);
		}
		
		/* -------------------- Inner Classes -------------------- */
		private enum MessageRole
		{
			/* -------------------- Enum Constants -------------------- */
			OWN(Pos.BASELINE_LEFT, FieldConst.FIELD_COLOR_OWN, new CornerRadii(10, 10, 10, 0, false)),
			OPPONENT(Pos.BASELINE_RIGHT, FieldConst.FIELD_COLOR_OPPONENT.interpolate(Color.WHITE, 0.15), new CornerRadii(10, 0, 10, 10, false)),
			SERVER(Pos.BASELINE_CENTER, Color.SILVER, new CornerRadii(10));
			
			/* -------------------- Fields -------------------- */
			private final Pos position;
			private final Background background;
			
			/* -------------------- Constructors / Init -------------------- */
			private MessageRole(Pos position, Color backgroundColor, CornerRadii cornerRadii)
			{
				this.position = position;
				// A vertical gradient from the base color down to the same color darkened 10%
				// toward black.
				this.background = new Background(new BackgroundFill(
						new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE, 
								new Stop(0, backgroundColor), new Stop(1, backgroundColor.interpolate(Color.BLACK, 0.1))), 
						cornerRadii, Insets.EMPTY));
			}
		}
	}
	
	/**
	 * username is empty for server notices. timestamp is in seconds, either from the server or
	 * taken from the game duration.
	 */
	public record ChatMessage(String username, long timestamp, String message) { }
}

/*
 * Sends outgoing events as HTTP requests and publishes each reply back as a new event. For every
 * message a fresh asynchronous client is built, using the crypto service's SSL context when one is
 * available. The event body is mapped to an HttpDTO that supplies the URL, method, content and
 * credentials; a body that cannot be mapped is fetched as a plain URL with GET. The request runs
 * in the background, and its callback either publishes the response on an in.http topic or logs
 * the failure, then closes the client.
 */
package com.caltalix.service.io.http.impl;

import com.caltalix.core.DTOFactory;
import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.crypto.api.CipherMode;
import com.caltalix.core.crypto.api.CryptoService;
import com.caltalix.core.crypto.api.CryptoServiceAware;
import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.core.messaging.dto.EventDTO;
import com.caltalix.core.types.http.HttpDTO;
import com.caltalix.core.types.http.HttpMethod;
import com.caltalix.service.io.http.Activator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.osgi.service.log.LogService;

public class HTTPCommunicationServiceImpl implements MessageConsumer, CommunicationService, MessagingServiceAware, CryptoServiceAware, MappingServiceAware {
        
	/**
	 * Read only inside the response callback, to publish replies.
	 */
	private MessagingService messagingService;
    /**
     * Only its SSL context is used; when this field is null the client is built with default
     * settings.
     */
    private CryptoService cryptoService;
    private MappingService mappingService;
    
  /**
   * See {@link MessageConsumer#push(EventDTO, String)}
   * @param event
   * @param topic
   */
    @Override
    public void push(EventDTO event, String topic) {
        
    	// The topic is not passed on and there is no receiver, so the URL has to come from the
    	// mapped body.
    	sendMessage(null, event);
    }

  /**
   * See {@link CommunicationService#sendMessage(AddressDTO, EventDTO)}
   * @param receiver
   * @param message
   */
    @Override
	public boolean sendMessage(AddressDTO receiver, EventDTO message) {

    	CloseableHttpAsyncClient httpasyncclient = null;
    	
    	try {
    		// A NullPointerException here, such as when no crypto service has been set, is caught
    		// below and replaced by a client with default SSL settings.
    		SSLContext sslContext = this.cryptoService.getSSLContext();

			httpasyncclient = HttpAsyncClients.custom().setSSLContext(sslContext).build();

		} catch (NullPointerException e) {
			httpasyncclient = HttpAsyncClients.createDefault();
		}

    	// Client HTTP configuration
		httpasyncclient.start();
		   
		HttpDTO httpDto = null;
		
		try {
			// Any exception from mapping, including one from a null mapping service, is treated as
			// a body holding a bare URL and sent as a GET with no content or credentials.
			Object o = this.mappingService.mapToObject(message.getBody(), HttpDTO.class);
			
			// Requires the exact HttpDTO class, so a subclass returned by the mapper is not
			// accepted.
			if (o.getClass().equals(HttpDTO.class)) {
				httpDto = (HttpDTO)o;
			}
			
		} catch (Exception e1) {
			
			Activator.getLog().log(LogService.LOG_DEBUG, "send http get to " + message.getBody());

			HttpDTO urlDto = new HttpDTO();			
			urlDto.setUrl(message.getBody());
			
			// This early return skips the URL and method checks below; the request callback closes
			// the client later.
			return get(httpasyncclient, urlDto, message);
		}
		
		String url = null;
		
		// The URL in the body wins. The receiver's address is used only when the body's URL is
		// empty and a receiver was given, which push never supplies.
		if (!httpDto.getUrl().isEmpty()) {
			url = httpDto.getUrl();
		} else if (receiver!=null) {
			url = receiver.getTo();
		}
		
		if (url == null) {
			Activator.getLog().log(LogService.LOG_ERROR, "Invalid http request url.");

			// Each early exit closes the client itself, because no request and therefore no
			// callback exists to close it.
			close(httpasyncclient);
			return false;
		}

		// the request methods read the target from the DTO
		httpDto.setUrl(url);

		// Each of the four supported methods goes to its own helper; any other value falls through
		// to the error below.
		if (httpDto.getMethod().equals(HttpMethod.GET)) {
			Activator.getLog().log(LogService.LOG_DEBUG, "send http get to " + url);
			
			return get(httpasyncclient, httpDto, message);
		
		} else if (httpDto.getMethod().equals(HttpMethod.POST)) {
			Activator.getLog().log(LogService.LOG_DEBUG, "send http post to " + url);

			return post(httpasyncclient, httpDto, message);
			
		} else if (httpDto.getMethod().equals(HttpMethod.PUT)) {
			Activator.getLog().log(LogService.LOG_DEBUG, "send http put to " + url);

			return put(httpasyncclient, httpDto, message);
			
		} else if (httpDto.getMethod().equals(HttpMethod.DELETE)) {
			Activator.getLog().log(LogService.LOG_DEBUG, "send http delete to " + url);
			
			return delete(httpasyncclient, httpDto, message);
		}
		
		Activator.getLog().log(LogService.LOG_ERROR, "Invalid http method.");
		
		close(httpasyncclient);
		return false;
	}

    /**
     * @param httpDto
     * @param event
     * @return true
     */
    private boolean get(CloseableHttpAsyncClient httpasyncclient, HttpDTO httpDto, EventDTO event) {
    	
		// Returns true once the request is handed to the client. The outcome arrives later in the
		// callback, so true does not mean the server answered successfully.
		HttpGet request = new HttpGet(httpDto.getUrl());
		
		executeRequest(httpasyncclient, request, httpDto, event);

		return true;
	}
	
	/**
     * @param httpDto
     * @param event
	 * @return true
	 */
	private boolean post(CloseableHttpAsyncClient httpasyncclient, HttpDTO httpDto, EventDTO event) {
		
		HttpPost request = new HttpPost(httpDto.getUrl());

		// The DTO content becomes the request body, labelled as JSON.
		StringEntity entity = new StringEntity(httpDto.getContent(), ContentType.APPLICATION_JSON);
        request.setEntity(entity);
        
		executeRequest(httpasyncclient, request, httpDto, event);
		
		return true;
	}
	
	/**
     * @param httpDto
     * @param event
	 * @return true
	 */
	private boolean put(CloseableHttpAsyncClient httpasyncclient, HttpDTO httpDto, EventDTO event) {
				
		HttpPut request = new HttpPut(httpDto.getUrl());
		
		// Same body handling as post, but sent with the PUT method.
		StringEntity entity = new StringEntity(httpDto.getContent(), ContentType.APPLICATION_JSON);
        request.setEntity(entity);
		
        executeRequest(httpasyncclient, request, httpDto, event);
		
		return true;
	}
	
	/**
     * @param httpDto
     * @param event
	 * @return true
	 */
	private boolean delete(CloseableHttpAsyncClient httpasyncclient, HttpDTO httpDto, EventDTO event) {
				
		HttpDelete request = new HttpDelete(httpDto.getUrl());
		
		executeRequest(httpasyncclient, request, httpDto, event);
				
		return true;
	}
	
	/**
	 * @param httpasyncclient
	 * @param request
	 * @param httpDto
	 * @param event
	 */
	private void executeRequest(final CloseableHttpAsyncClient httpasyncclient, HttpRequestBase request, HttpDTO httpDto, final EventDTO event) {
		
		// Both headers are set for every method, including GET and DELETE, which carry no body.
		request.setHeader("Accept","application/json");
		request.setHeader("Content-Type","application/json");
					
        // A non-empty bearer token takes precedence. Basic auth is used only when there is no
        // token and both username and password are non-null, so empty strings still produce a
        // header.
        if (httpDto.getAuthToken()!=null && !httpDto.getAuthToken().equals("")) {
			
            request.setHeader("Authorization","Bearer " + httpDto.getAuthToken());
            
		} else if (httpDto.getUsername()!=null && httpDto.getPassword()!=null) {
			
			// Credentials are joined as username:password in the platform default charset and
			// Base64-encoded; for example, username a and password b give the header value Basic
			// YTpi.
			String encoding = Base64.getEncoder().encodeToString((httpDto.getUsername()+":"+httpDto.getPassword()).getBytes());
			
			request.setHeader("Authorization","Basic " + encoding);
			
		}
				
		// All three callback outcomes close the client, so the per-message client is released
		// whichever way the request ends.
		httpasyncclient.execute(request, new FutureCallback<HttpResponse>() {
			
			@Override
			public void failed(Exception ex) {

				// Handshake failures are logged at info level and all other failures at warning.
				if (ex instanceof SSLHandshakeException) {
					Activator.getLog().log(LogService.LOG_INFO, "ssl handshake problem", ex);
				} else {
					Activator.getLog().log(LogService.LOG_WARNING, "unable to get data", ex);
				}

				close(httpasyncclient);
			}

			/* (non-Javadoc)
			 * @see org.apache.http.concurrent.FutureCallback#completed(java.lang.Object)
			 */
			@Override
			public void completed(HttpResponse resp) {
			
				ByteArrayOutputStream result = null;
				
				try {
					// a reply without a body, such as 204, has no entity
					InputStream inputStream = resp.getEntity() == null ? InputStream.nullInputStream() : resp.getEntity().getContent();
					result = new ByteArrayOutputStream();
					
					// content length may be unknown (-1) or zero, so use a fixed-size buffer
					byte[] buffer = new byte[4096];
					int length;
					while ((length = inputStream.read(buffer)) != -1) {
					    result.write(buffer, 0, length);
					}
				
				} catch (IOException e) {
					e.printStackTrace();
					// A read failure clears the buffer, so the reply carries the text error
					// instead of partial data.
					result = null;
				}
				
				String content = "error";
				
				try {
					if (result != null) content = result.toString("UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				
				// From and to are swapped so the reply is addressed back to the original sender,
				// keeping the original topic and using plain cipher mode.
				EventDTO newEvent = DTOFactory.createEvent(event.getTo(), event.getFrom(), 
						 								   event.getTopic(), CipherMode.PLAIN, content);
				
				// An update event is published to in.http followed by its recipient; any other
				// event goes to in.http followed by its topic, so topic weather gives
				// in.http.weather.
				if (event.getTopic().equals("update")) {
					messagingService.publishMessage("in.http." + event.getTo(), newEvent);
				} else {
					Activator.getLog().log(LogService.LOG_DEBUG, "Publishing http response to in.http." + event.getTopic());
					
				    System.out.println(messagingService.toString());
					messagingService.publishMessage("in.http." + event.getTopic(), newEvent);
				}
				
				close(httpasyncclient);
			}

			@Override
			public void cancelled() {
				Activator.getLog().log(LogService.LOG_WARNING, "http call cancelled");
				
				close(httpasyncclient);
			}
		});
	}
	
	
	/**
	 * Closes the client, ignoring a failure to do so
	 * @param httpasyncclient
	 */
	private static void close(CloseableHttpAsyncClient httpasyncclient) {
		try {
			httpasyncclient.close();
		} catch (IOException e) {
		}
	}

	/**
	 * See {@link MessagingServiceAware#setMessagingService(MessagingService)}
	 */
	public void setMessagingService(MessagingService messagingService) {
		this.messagingService = messagingService;
	}

	/**
	 * See {@link CryptoServiceAware#setCryptoService(CryptoService)}
	 */
	public void setCryptoService(CryptoService cryptoService) {
		this.cryptoService = cryptoService;
	}
	
	/**
	 * See {@link MappingServiceAware#setMappingService(MappingService)}
	 */
	public void setMappingService(MappingService mappingService) {
		this.mappingService = mappingService;
	}

}
